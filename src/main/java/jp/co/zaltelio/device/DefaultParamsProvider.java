/*
 * Supplies FrameParams for a stream: the device id reported by DeviceModel picks a default sample
 * rate and a default mode, and only arguments equal to -1 are replaced by those defaults.
 * createParams forwards straight to the static buildParams, so the instance and static paths give
 * the same result. No state is kept between calls; the device id is looked up again on each one.
 */
package jp.co.zaltelio.device;

public class DefaultParamsProvider implements ParamsProvider {

    // Picks per-device defaults; -1 arguments are replaced by them
    static FrameParams buildParams(int sampleRate, int channels) {
        // Every branch, default included, assigns this, so it is always set when the -1
        // substitution below reads it.
        int defaultSampleRate;
        // Starts at 6, and only the cases that assign it change it; case 0, for example, keeps 6
        // and takes 32000.
        int defaultChannels = 6;
        
        // Read on every call rather than cached, so if DeviceModel later reports another id, the
        // next call uses that id's defaults.
        int model_id = DeviceModel.getDeviceId();
        switch(model_id) {
        // Id -1 has its own case, giving 44100 with the mode default left at 6.
        case -1:
            defaultSampleRate = 44100;
            break;
        case 0:
        case 1:
            defaultSampleRate = 32000;
            break;
        // Ids 2, 19, 21, 61, 144, 164 and 170 lower the mode default to 1, and 189 does the same
        // further down.
        case 2:
            defaultSampleRate = 32000;
            defaultChannels = 1;
            break;
        // 48000 is chosen only for ids 3, 4, 6, 10 and 16; of those, 4, 6 and 16 also drop the
        // mode default to 0.
        case 3:
            defaultSampleRate = 48000;
            break;
        case 4:
            defaultSampleRate = 48000;
            defaultChannels = 0;
            break;
        case 5:
            defaultSampleRate = 32000;
            break;
        case 6:
            defaultSampleRate = 48000;
            defaultChannels = 0;
            break;
        case 7:
        case 8:
        case 9:
            defaultSampleRate = 32000;
            break;
        case 10:
            defaultSampleRate = 48000;
            break;
        case 11:
            defaultSampleRate = 32000;
            break;
        case 12:
            defaultSampleRate = 44100;
            break;
        case 13:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 14:
        case 15:
            defaultSampleRate = 32000;
            break;
        case 16:
            defaultSampleRate = 48000;
            defaultChannels = 0;
            break;
        case 17:
        case 18:
            defaultSampleRate = 32000;
            break;
        case 19:
            defaultChannels = 1;
            defaultSampleRate = 32000;
            break;
        case 20:
            defaultSampleRate = 32000;
            break;
        case 21:
            defaultChannels = 1;
            defaultSampleRate = 44100;
            break;
        case 22:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 23:
            defaultSampleRate = 32000;
            break;
        case 24:
        case 25:
        case 26:
        case 27:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 28:
            defaultSampleRate = 44100;
            break;
        case 29:
            defaultSampleRate = 32000;
            break;
        case 30:
        case 31:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 32:
            defaultSampleRate = 32000;
            break;
        case 33:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 34:
        case 35:
            defaultSampleRate = 32000;
            break;
        case 36:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 37:
        case 38:
        case 39:
            defaultSampleRate = 32000;
            break;
        case 40:
        case 41:
            defaultSampleRate = 44100;
            break;
        case 42:
        case 43:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 44:
        case 45:
        case 46:
        case 47:
            defaultSampleRate = 32000;
            break;
        case 48:
        case 49:
            defaultSampleRate = 44100;
            break;
        case 50:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
            defaultSampleRate = 32000;
            break;
        // Only ids 56, 67 and 79 set the mode default to 5; 56 pairs it with 44100, the other two
        // with 32000.
        case 56:
            defaultChannels = 5;
            defaultSampleRate = 44100;
            break;
        case 57:
        case 58:
        case 59:
        case 60:
            defaultSampleRate = 32000;
            break;
        case 61:
            defaultChannels = 1;
            defaultSampleRate = 44100;
            break;
        case 62:
            defaultSampleRate = 32000;
            break;
        case 63:
            defaultSampleRate = 44100;
            break;
        // Id 64 is the one case that pairs a mode default of 0 with 44100; every other id that
        // sets 0 uses 32000 or 48000.
        case 64:
            defaultChannels = 0;
            defaultSampleRate = 44100;
            break;
        case 65:
        case 66:
            defaultSampleRate = 32000;
            break;
        case 67:
            defaultChannels = 5;
            defaultSampleRate = 32000;
            break;
        case 68:
            defaultSampleRate = 32000;
            break;
        case 69:
            defaultSampleRate = 44100;
            break;
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
            defaultSampleRate = 32000;
            break;
        case 75:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 76:
        case 77:
        case 78:
            defaultSampleRate = 32000;
            break;
        case 79:
            defaultChannels = 5;
            defaultSampleRate = 32000;
            break;
        case 80:
            defaultSampleRate = 32000;
            break;
        case 81:
            defaultSampleRate = 44100;
            break;
        case 82:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
            defaultSampleRate = 32000;
            break;
        case 89:
        case 90:
        case 91:
        case 92:
            defaultSampleRate = 44100;
            break;
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
            defaultSampleRate = 32000;
            break;
        case 100:
            defaultSampleRate = 44100;
            break;
        case 101:
        case 102:
        case 103:
            defaultSampleRate = 32000;
            break;
        case 104:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 105:
        case 106:
            defaultSampleRate = 32000;
            break;
        case 107:
            defaultSampleRate = 44100;
            break;
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
            defaultSampleRate = 32000;
            break;
        case 117:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 118:
            defaultSampleRate = 32000;
            break;
        case 119:
            defaultSampleRate = 44100;
            break;
        case 120:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 121:
            defaultSampleRate = 32000;
            break;
        case 122:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
            defaultSampleRate = 32000;
            break;
        case 129:
            defaultSampleRate = 44100;
            break;
        case 130:
        case 131:
        case 132:
        case 133:
        case 134:
            defaultSampleRate = 32000;
            break;
        case 135:
            defaultSampleRate = 44100;
            break;
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
            defaultSampleRate = 32000;
            break;
        case 143:
            defaultSampleRate = 44100;
            break;
        case 144:
            defaultChannels = 1;
            defaultSampleRate = 32000;
            break;
        case 145:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
            defaultSampleRate = 32000;
            break;
        case 152:
            defaultSampleRate = 44100;
            break;
        case 153:
        case 154:
        case 155:
        case 156:
            defaultSampleRate = 32000;
            break;
        case 157:
            defaultSampleRate = 44100;
            break;
        case 158:
        case 159:
            defaultSampleRate = 32000;
            break;
        case 160:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 161:
        case 162:
        case 163:
            defaultSampleRate = 32000;
            break;
        case 164:
            defaultChannels = 1;
            defaultSampleRate = 32000;
            break;
        case 165:
        case 166:
        case 167:
        case 168:
            defaultSampleRate = 32000;
            break;
        case 169:
            defaultSampleRate = 44100;
            break;
        case 170:
            defaultChannels = 1;
            defaultSampleRate = 32000;
            break;
        case 171:
        case 172:
            defaultSampleRate = 44100;
            break;
        case 173:
            defaultSampleRate = 32000;
            break;
        case 174:
            defaultChannels = 0;
            defaultSampleRate = 32000;
            break;
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
        case 187:
        case 188:
            defaultSampleRate = 32000;
            break;
        case 189:
            defaultChannels = 1;
            defaultSampleRate = 32000;
            break;
        case 190:
        case 191:
        case 192:
        case 193:
            defaultSampleRate = 32000;
            break;
        case 194:
        case 195:
        case 196:
            defaultSampleRate = 44100;
            break;
        case 197:
            defaultSampleRate = 32000;
            break;
        // Any id above 197 or below -1 lands here and gets 32000 with mode 6, the same result as
        // the many explicit 32000 cases. A new id that wants exactly these values needs no case of
        // its own.
        default:
            defaultSampleRate = 32000;
            break;
        }

        // Only the exact value -1 is replaced; 0 or any other negative passes through unchanged.
        // For example, on id 4 a call with (-1, 2) yields 48000 and mode 2, while (44100, -1)
        // yields 44100 and mode 0.
        if(sampleRate == -1) {
            sampleRate = defaultSampleRate;
        }

        // On id 56, a call with (-1, -1) yields 44100 and mode 5. On id 2, (32000, -1) yields mode
        // 1.
        if(channels == -1) {
            channels = defaultChannels;
        }

        // A fresh FrameParams is built on each call, so callers never share one object.
        FrameParams params = new FrameParams();
        params.setSampleRate(sampleRate);
        // The channel count, whether given or defaulted, is stored through setMode; FrameParams is
        // never handed a separate channel value.
        params.setMode(channels);
        return params;
    }

    /**
     * This is the ParamsProvider entry point. It holds no fields, so any instance gives the same
     * answer for the same device id and arguments.
     */
    @Override
    public FrameParams createParams(int sampleRate, int channels) {
        return buildParams(sampleRate, channels);
    }

}
