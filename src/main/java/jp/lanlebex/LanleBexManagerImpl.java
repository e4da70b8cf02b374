/*
 * Runs one detect-and-resolve cycle for a service ID carried in recorded audio: make sure a
 * user-ID session exists, refresh cached service info, record until a frame arrives, then turn
 * that frame into a service URL from the cache or from the network. Every component reports back
 * asynchronously to this one object. The callbacks advance a shared internalState, and only
 * setInternalState changes it. The listener is told when the coarser public state changes. It is
 * also asked whether to accept each detected service and receives the resolved URL or an error.
 * Callers use prepare() or start() to begin and stop() to abandon the cycle.
 * updateServiceInfoManually runs a second, independent updater whose results go to separate
 * listener methods.
 */
package jp.lanlebex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import jp.co.zaltelio.device.DefaultRecorderFactory;
import jp.co.zaltelio.device.RecorderFactory;
import jp.co.zaltelio.device.SstPlayer;
import jp.co.zaltelio.sst.data.AudioFrame;
import jp.co.zaltelio.sst.remote.service.DefaultServiceFetcherFactory;
import jp.co.zaltelio.sst.service.DefaultUpdaterFactory;
import jp.co.zaltelio.sst.remote.service.ServiceFetcher;
import jp.co.zaltelio.sst.remote.service.ServiceFetcherFactory;
import jp.co.zaltelio.sst.remote.service.ServiceInfo;
import jp.co.zaltelio.sst.remote.service.ServiceInfoCache;
import jp.co.zaltelio.sst.service.ServiceInfoSource;
import jp.co.zaltelio.sst.service.UpdaterFactory;
import jp.co.zaltelio.sst.service.UpdaterInterface;
import jp.co.zaltelio.sst.session.SessionListener;
import jp.co.zaltelio.sst.session.SessionManager;
import jp.co.zaltelio.sst.session.SessionManagerProvider;
import jp.lanlebex.webservice.EndpointProvider;
import jp.lanlebex.webservice.WebServiceEndpoints;

/**
 * Implements four listener interfaces so the session store, both updaters, the fetcher and the
 * recorder all call back into this instance. Their results are dispatched by comparing
 * internalState and object identity.
 */
class LanleBexManagerImpl extends LanleBexManager implements ServiceFetcher.Listener, UpdaterInterface.Listener, SessionListener, SstPlayer.SstPlayerListener {
    /**
     * Finer-grained than LanleBexState, and mapState collapses it. The two CALLBACING values mark
     * that onFrame is inside a listener call. After that call returns, a changed internalState
     * shows the listener called stop() meanwhile.
     */
    enum InternalState {
        INTERNAL_STATE_STOPPED,
        INTERNAL_STATE_INITIALIZING,
        INTERNAL_STATE_STARTED_INITIALIZING,
        INTERNAL_STATE_RECORDING,
        INTERNAL_STATE_CALLBACING_CAN_ACCEPT,
        INTERNAL_STATE_CALLBACING_ON_ACCEPT,
        INTERNAL_STATE_FETCHING
    }

    private Context context;
    private SessionManager settingsStore;
    private UpdaterFactory taskFactory;
    private ServiceInfoSource serviceInfoCache;
    ServiceFetcherFactory fetcherFactory;
    private RecorderFactory recorderFactory;
    private SstPlayer audioRecorder;
    private EndpointProvider appConfig;

    /**
     * True only while onChangeState runs, so start() and stop() called from that callback return
     * without effect.
     */
    private boolean inCallback = false;
    /**
     * Public mirror of internalState, recomputed by setInternalState through mapState.
     */
    LanleBexState state = LanleBexState.STATE_STOPPED;
    InternalState internalState = InternalState.INTERNAL_STATE_STOPPED;
    ServiceFetcher serviceFetcher;
    private LanleBexFormatType formatType;
    private int formatId;
    private int serviceId;
    /**
     * Never null: setListener substitutes a NoOpListener, so callbacks are invoked without null
     * checks.
     */
    private LanleBexManagerListener listener = new NoOpListener();
    /**
     * The last accepted frame. buildServiceUrl reads it, so it must be set by onFrame before any
     * URL is built.
     */
    private AudioFrame recordResult;
    float audioInputLevel = 0.0f;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be built on a thread that has one. The recorder and updaters are started with this handler.
     */
    private Handler handler = new Handler();
    /**
     * Background refresh started by startServiceInfoFetch. It is kept apart from manualUpdateTask
     * because onUpdated tells the two apart only by identity.
     */
    private UpdaterInterface serviceInfoTask;
    private UpdaterInterface manualUpdateTask;

    public LanleBexManagerImpl(Context context) {
        this.context = context;

        this.appConfig = WebServiceEndpoints.getInstance();
        this.settingsStore = SessionManagerProvider.getInstance(this.context);
        // The session key must be set before restore() so the saved session is looked up under the
        // same key.
        this.settingsStore.setSessionKey(this.appConfig.getCreateUserIdUrl());
        this.settingsStore.restore();

        this.serviceInfoCache = ServiceInfoCache.getInstance(this.context);
        // The cache is versioned with getVersion(), which is why getVersion must not return null.
        this.serviceInfoCache.setVersion(getVersion());

        this.fetcherFactory = new DefaultServiceFetcherFactory();

        this.taskFactory = new DefaultUpdaterFactory();
        this.recorderFactory = new DefaultRecorderFactory();
    }

    public static String encodeUrl(String url) {
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=-._~%");
    }

    /**
     * Append a query string to the end of the URL properly
     */
    public static String appendQuery(String url, String query) {
        String result;
        if (url == null || url.equals("")) {
            result = "?" + query;
        } else {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            String oldQuery = uri.getEncodedQuery();
            String newQuery ;
            if (oldQuery == null) {
                newQuery = query;
            }  else if (oldQuery.length() == 0 || oldQuery.endsWith("&")) {
                newQuery = oldQuery + query;
            } else {
                newQuery = oldQuery + "&" + query;
            }
            builder.encodedQuery(newQuery);
            result = builder.build().toString();
        }
        return result;
    }

    /**
     * Returns true only when no user ID exists yet and a request was issued. This manager, as
     * SessionListener, is passed as its receiver. Callers treat true as "wait in an initializing
     * state" and false as "session already usable".
     */
    private boolean initializeStore() {
        boolean b = false;
        if (!isStoreReady()) {
            this.settingsStore.requestUserId(this);
            b = true;
        }
        return b;
    }

    private boolean startRecorder() {
        // Created lazily and given this listener, so onFrame and onPlayerEvent receive its
        // results.
        if (this.audioRecorder == null) {
            this.audioRecorder = this.recorderFactory.create();
            this.audioRecorder.setListener(this);
        }

        // The recorder is created once and reused until a frame, an audio error or stop() drops it.
        return this.audioRecorder.start(this.handler, -1, -1);
    }

    /**
     * The query is built from the recorded frame and the current user ID, so recordResult must be
     * non-null. Returns null unless the status is 1. With status 1: no URL and an appendable query
     * gives "?"+query. A URL with an appendable query gives the encoded URL plus the query. A URL
     * without one gives the encoded URL alone. No URL and a non-appendable query also gives null.
     */
    public String buildServiceUrl(ServiceInfo info) {
        String url = null;
        String query = this.recordResult.buildQuery(this.settingsStore.getUserId());
        if (info.getStatus() == 1) {
            if (info.getUrl() == null) {
                if (info.isQueryAppendable())
                    url = "?" + query;
            } else {
                if (info.isQueryAppendable())
                    url = appendQuery(LanleBexManagerImpl.encodeUrl(info.getUrl()), query);
                else
                    url = LanleBexManagerImpl.encodeUrl(info.getUrl());
            }
        }
        return url;
    }

    LanleBexState mapState(InternalState internalState) {
        LanleBexState state;

        // INTERNAL_STATE_INITIALIZING falls to the default and reads as STOPPED, so a
        // prepare()-only session request is invisible to the listener. The three recording-related
        // values all read as RECORDING, so onFrame's callback bookkeeping fires no onChangeState.
        switch (internalState) {
        case INTERNAL_STATE_STOPPED:
            state = LanleBexState.STATE_STOPPED;
            break;
        case INTERNAL_STATE_STARTED_INITIALIZING:
            state = LanleBexState.STATE_INITIALIZING;
            break;
        case INTERNAL_STATE_RECORDING:
        case INTERNAL_STATE_CALLBACING_CAN_ACCEPT:
        case INTERNAL_STATE_CALLBACING_ON_ACCEPT:
            state = LanleBexState.STATE_RECORDING;
            break;
        case INTERNAL_STATE_FETCHING:
            state = LanleBexState.STATE_FETCHING;
            break;
        default:
            state = LanleBexState.STATE_STOPPED;
            break;
        }

        return state;
    }

    @Override
    public void setAudioInputLevel(float volume) {
        if (this.audioInputLevel != volume)
            this.audioInputLevel = volume;
    }

    @Override
    public void onFetched(ServiceFetcher fetcher, String url) {
        // Cleared first because this fetcher has finished whatever happens next.
        serviceFetcher = null;

        // Results arriving after stop() or any other state change are ignored.
        if (this.internalState == InternalState.INTERNAL_STATE_FETCHING) {
            // The url argument is not used. The entry is re-read from the cache, which the fetcher
            // was given as its ServiceInfoSource, and the URL is rebuilt from it.
            ServiceInfo info = this.serviceInfoCache.getServiceInfo(this.formatId, this.serviceId);
            // STOPPED is set before the listener is told, so the listener may call start() again
            // from onEndFetching or onErrorFetching.
            setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            // Checked in order: missing entry, then unavailable, then a status other than 1. Only
            // an entry passing all three reaches buildServiceUrl.
            if (info == null) {
                this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorNoService("No service:" + this.serviceId));
            } else if (!info.isAvailable()) {
                this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorServiceNotAvailable("Service is not available:" + this.serviceId));
            } else if (info.getStatus() != 1) {
                this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorInvalidServiceInfoParameter("Service Info is invalid:" + this.serviceId));
            } else {
                url = buildServiceUrl(info);
                this.listener.onEndFetching(this.formatType, this.serviceId, url, info.getTag());
            }
        }
    }

    @Override
    public void onFetchFailed(ServiceFetcher restServiceTask, ServiceFetcher.FetchException ex) {
        LanleBexError error;
        // Connection and data exceptions map to their own error types. Every other FetchException
        // becomes an internal error.
        if (ex instanceof ServiceFetcher.ConnectionException) {
            error = new LanleBexErrorCannotConnectToServer(ex.getMessage(), ex);
        } else  if (ex instanceof ServiceFetcher.DataException) {
            error = new LanleBexErrorInvalidData(ex.getMessage(), ex);
        } else {
            error = new LanleBexErrorInternalError(ex.getMessage(), ex);
        }
        setInternalState(InternalState.INTERNAL_STATE_STOPPED);
        this.listener.onErrorFetching(formatType, serviceId, error);
    }

    @Override
    public void onUpdated(UpdaterInterface updater) {
        // An identity match means this result belongs to a manual update. It goes only to the
        // manual-update listener methods and does not touch internalState.
        if (updater == this.manualUpdateTask) {
            this.manualUpdateTask = null;
            this.listener.onEndUpdateServiceInfoManually();
        } else {
            this.serviceInfoTask = null;
            // A start() issued while waiting resumes here by opening the recorder. A
            // prepare()-only wait simply ends. Any other state is left alone, e.g. RECORDING when
            // start() launched the refresh and the recorder together.
            if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
                if (startRecorder()) {
                    setInternalState(InternalState.INTERNAL_STATE_RECORDING);
                } else {
                    setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    this.listener.onErrorAudio(new LanleBexErrorCannotOpenAudio("Can't open Audio"));
                }
            } else if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            }
        }
    }

    /**
     * Same exception mapping as onFetchFailed, applied to updater failures.
     */
    @Override
    public void onUpdateFailed(UpdaterInterface updater, Throwable e) {
        LanleBexError error;

        if (e instanceof ServiceFetcher.ConnectionException) {
            error = new LanleBexErrorCannotConnectToServer(e.getMessage(), e);
        } else  if (e instanceof ServiceFetcher.DataException) {
            error = new LanleBexErrorInvalidData(e.getMessage(), e);
        } else {
            error = new LanleBexErrorInternalError(e.getMessage(), e);
        }
        if (updater == this.manualUpdateTask) {
            this.manualUpdateTask = null;
            this.listener.onErrorUpdateServiceInfoManually(error);
        } else {
            this.serviceInfoTask = null;
            if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
                if (startRecorder()) {
                    setInternalState(InternalState.INTERNAL_STATE_RECORDING);
                } else {
                    setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    this.listener.onErrorAudio(new LanleBexErrorCannotOpenAudio("Can't open Audio"));
                }
            } else if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            }
        }
    }

    @Override
    public void onSessionReady(SessionManager sessionManager) {
        // Once the user ID exists, the background refresh starts. If it does start, this path
        // waits for onUpdated or onUpdateFailed. Only if it cannot start is the recorder opened
        // here, and only when start() is pending.
        if (!startServiceInfoFetch()) {
            if (internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
                if (startRecorder()) {
                    setInternalState(InternalState.INTERNAL_STATE_RECORDING);
                } else {
                    setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    this.listener.onErrorAudio(new LanleBexErrorCannotOpenAudio("Can't open Audio"));
                }
            } else {
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            }
        }
    }

    @Override
    public void onSessionError(SessionManager sessionManager, SessionManager.RequestException ex) {
        // Captured before stopping, because only a pending start() gets onFailToInitialize; a
        // prepare()-only failure is silent.
        InternalState oldInternalState = this.internalState;
        setInternalState(InternalState.INTERNAL_STATE_STOPPED);

        if (oldInternalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
            // Session data exceptions become invalid-data errors; every other request failure is
            // reported as a connection error.
            if (ex instanceof SessionManager.DataException) {
                this.listener.onFailToInitialize(new LanleBexErrorInvalidData(ex.getMessage(), ex));
            } else {
                this.listener.onFailToInitialize(new LanleBexErrorCannotConnectToServer(ex.getMessage(), ex));
            }
        }
    }

    @Override
    public void onPlayerEvent(final SstPlayer.SstPlayerEvent e) {
        // Only an event during RECORDING is treated as an audio error. The recorder is dropped so
        // the next startRecorder builds a fresh one.
        if (this.internalState == InternalState.INTERNAL_STATE_RECORDING) {
            this.audioRecorder.stop();
            this.audioRecorder = null;
            setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            this.listener.onErrorAudio(new LanleBexErrorUnknown(e.getMessage(), e));
        }
    }

    @Override
    public void onFrame(AudioFrame frame) {
        if (this.internalState == InternalState.INTERNAL_STATE_RECORDING) {
            // The frame's IDs are copied into fields before the listener calls, because onFetched,
            // onFetchFailed and buildServiceUrl read these fields later.
            this.recordResult = frame;
            this.formatId = this.recordResult.getFormatId();
            this.formatType = toFormatType(this.formatId);
            this.serviceId = this.recordResult.getServiceId();

            this.audioRecorder.stop();
            this.audioRecorder = null;

            // Set before canAcceptService so the check below can detect a stop() made inside that
            // callback. It maps to STATE_RECORDING, so no onChangeState is sent.
            setInternalState(InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT);
            boolean ok = this.listener.canAcceptService(this.formatType, this.serviceId);
            if (this.internalState == InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT) {
                // Refusal is checked before format support. For example, a refused frame with
                // format ID 1 gets onNotAcceptService, not an unsupported-format error.
                if (!ok) {
                    setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    this.listener.onNotAcceptService(this.formatType, this.serviceId);
                } else if (!isSupportedFormat(this.formatId)) {
                    setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorUnsupportedFormat("Unsupported format " + this.formatId));
                } else {
                    setInternalState(InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT);
                    this.listener.onAcceptService(this.formatType, this.serviceId);
                    // Re-checked because onAcceptService may also have called stop().
                    if (this.internalState == InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT) {
                        ServiceInfo info = this.serviceInfoCache.getServiceInfo(this.formatId, this.serviceId) ;
                        // A cached, unexpired entry is reported straight away without any network
                        // request.
                        if (info != null && !info.isExpired()) {
                            setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                            this.listener.onEndFetching(this.formatType, this.serviceId, buildServiceUrl(info), info.getTag());
                        } else {
                            if (info != null && info.isExpired()) {
                                // An expired entry is invalidated before a fetch is started for
                                // it.
                                this.serviceInfoCache.invalidate(this.formatId, this.serviceId);
                            }
                            // FETCHING is set before the fetcher starts because onFetched acts
                            // only in that state.
                            setInternalState(InternalState.INTERNAL_STATE_FETCHING);
                            this.serviceFetcher = this.fetcherFactory.create(this.context);
                            this.serviceFetcher.setListUrl(this.appConfig.getListUrl());
                            this.serviceFetcher.setServiceInfoSource(this.serviceInfoCache);
                            this.serviceFetcher.setListener(this);
                            this.serviceFetcher.setUserId(this.settingsStore.getUserId());
                            this.serviceFetcher.start(this.handler, this.formatId, this.serviceId, this.recordResult.buildQuery(this.settingsStore.getUserId()), false, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Being logged in is the sign that a user ID is available for the updaters and fetcher.
     */
    boolean isStoreReady() {
        return this.settingsStore.isLoggedIn();
    }

    protected boolean isSupportedFormat(int formatId) {
        boolean b;
        // The supported IDs 0, 3, 4 and 5 are exactly those for which toFormatType gives a known
        // type; both switches must change together.
        switch (formatId) {
            case 3:
            case 4:
            case 0:
            case 5:
                b = true;
                break;
            case 1:
            case 2:
            default:
                b = false;
                break;
        }
        return b;
    }

    protected LanleBexFormatType toFormatType(int formatId) {
        LanleBexFormatType formatType;
        // IDs 1 and 2, and any ID not listed, give LANLEBEX_FORMAT_TYPE_UNKNOWN.
        switch (formatId) {
            case 3:
                formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_PRO;
                break;
            case 4:
                formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_MINIS_POINT;
                break;
            case 0:
                formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_MINIS;
                break;
            case 5:
                formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_NANO;
                break;
            case 1:
            case 2:
            default:
                formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_UNKNOWN;
                break;
        }
        return formatType;
    }

    void setInternalState(InternalState internalState) {
        LanleBexState oldState = this.state;
        this.internalState = internalState;
        this.state = mapState(internalState);
        // onChangeState fires only when the mapped public state differs. For example, RECORDING to
        // CALLBACING_ON_ACCEPT sends nothing, while FETCHING to STOPPED does.
        if (this.state != oldState)
            try {
                this.inCallback = true;
                this.listener.onChangeState(this.state);
            } finally {
                // Reset in finally so that a listener throwing from onChangeState does not leave
                // start() and stop() blocked.
                this.inCallback = false;
            }
    }

    boolean startServiceInfoFetch() {
        // A refresh task still pending is reused and reconfigured rather than replaced, so only
        // one background updater exists at a time.
        if (this.serviceInfoTask == null)
            this.serviceInfoTask = this.taskFactory.createUpdater(this.context);

        this.serviceInfoTask.setListByIdUrl(this.appConfig.getListByIdUrl());
        this.serviceInfoTask.setServiceInfoSource(this.serviceInfoCache);
        this.serviceInfoTask.setUserId(this.settingsStore.getUserId());
        this.serviceInfoTask.setListener(this);
        // A task that refuses to start is discarded, and false lets callers continue without
        // waiting for onUpdated.
        if (!this.serviceInfoTask.start()) {
            this.serviceInfoTask = null;
            return false;
        }

        return true;
    }

    /*
     * API methods
     */
    @Override
    public boolean canDeleteAllSettings() {
        // Matches the guard in deleteAllSettings: nothing may be running beyond a prepare()-only
        // session request.
        return (this.internalState == InternalState.INTERNAL_STATE_STOPPED
                || this.internalState == InternalState.INTERNAL_STATE_INITIALIZING);
    }

    @Override
    public boolean canDeleteServiceInfoCaches() {
        return (this.internalState == InternalState.INTERNAL_STATE_STOPPED
                || this.internalState == InternalState.INTERNAL_STATE_INITIALIZING);
    }

    @Override
    public boolean canUpdateServiceInfoManually() {
        // INITIALIZING also reads as STOPPED publicly, yet it fails here because internalState
        // must be exactly STOPPED and a session must exist.
        return isStoreReady()
                && this.internalState == InternalState.INTERNAL_STATE_STOPPED
                && this.manualUpdateTask == null;
    }

    @Override
    public void cancelUpdateServiceInfoManually() {
        if (this.manualUpdateTask != null) {
            this.manualUpdateTask.cancel();
            this.manualUpdateTask = null;
        }
    }

    @Override
    public boolean deleteAllSettings() {
        if (this.internalState == InternalState.INTERNAL_STATE_STOPPED
                || this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
            // Logs out, clears the cache and cancels any session request. Both updaters are
            // detached so their late callbacks cannot reach this manager.
            this.settingsStore.logout();
            this.serviceInfoCache.clear();
            this.settingsStore.cancel();
            if (this.serviceInfoTask != null) {
                this.serviceInfoTask.cancel();
                this.serviceInfoTask.setListener(null);
                this.serviceInfoTask = null;
            }
            if (this.manualUpdateTask != null) {
                this.manualUpdateTask.cancel();
                this.manualUpdateTask.setListener(null);
                this.manualUpdateTask = null;
            }
            // From INITIALIZING the public state is already STOPPED, so no onChangeState is sent.
            setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            return true;
        }

        return false;
    }

    @Override
    public boolean deleteServiceInfoCaches() {
        if (this.internalState == InternalState.INTERNAL_STATE_STOPPED
                || this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
            this.serviceInfoCache.clear();
            return true;
        }

        return false;
    }

    @Override
    public float getAudioInputLevel() {
        return audioInputLevel;
    }

    @Override
    public LanleBexManagerListener getListener() {
        return this.listener;
    }

    @Override
    public LanleBexState getState() {
        return this.state;
    }

    @Override
    public void prepare() {
        // From STOPPED, either waits in INITIALIZING for a user ID or, when one exists, starts a
        // background refresh with no state change. Other states ignore the call.
        if (this.internalState == InternalState.INTERNAL_STATE_STOPPED) {
            if (initializeStore()) {
                setInternalState(InternalState.INTERNAL_STATE_INITIALIZING);
            } else {
                startServiceInfoFetch();
            }
        }
    }

    @Override
    public void setListener(LanleBexManagerListener listener) {
        // The no-op listener declines every service, so frames arriving without a real listener
        // end in STOPPED.
        if (listener == null) {
            this.listener = new NoOpListener();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public boolean start() {
        boolean b = false;

        if (!this.inCallback) {
            // A prepare()-time session request is already under way, so only the state is promoted
            // and onSessionReady does the rest.
            if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
                setInternalState(InternalState.INTERNAL_STATE_STARTED_INITIALIZING);
                b = true;
            } else if (this.internalState == InternalState.INTERNAL_STATE_STOPPED) {
                if (initializeStore()) {
                    setInternalState(InternalState.INTERNAL_STATE_STARTED_INITIALIZING);
                    b = true;
                } else {
                    // With a session in place, the refresh runs alongside recording and its result
                    // is not awaited.
                    startServiceInfoFetch();

                    if (startRecorder()) {
                        setInternalState(InternalState.INTERNAL_STATE_RECORDING);
                        b = true;
                    } else {
                        setInternalState(InternalState.INTERNAL_STATE_STOPPED);
                    }
                }
            }
        }

        return b;
    }

    @Override
    public void stop() {
        // Ignored during a prepare()-only session request, so that request always finishes. In
        // STARTED_INITIALIZING only the state is reset; pending session or updater callbacks then
        // find STOPPED and do not record.
        if (!this.inCallback && this.internalState != InternalState.INTERNAL_STATE_INITIALIZING) {
            if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            } else if (this.internalState == InternalState.INTERNAL_STATE_RECORDING
                    || this.internalState == InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT
                    || this.internalState == InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT) {
                // In the CALLBACING states onFrame has already dropped the recorder, hence the
                // null check.
                if (this.audioRecorder != null) {
                    this.audioRecorder.stop();
                    this.audioRecorder.setListener(null);
                    this.audioRecorder = null;
                }
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            } else if (this.internalState == InternalState.INTERNAL_STATE_FETCHING) {
                if (this.serviceFetcher != null) {
                    // The fetcher is cancelled and detached so its late result is not delivered
                    // here.
                    this.serviceFetcher.cancel();
                    this.serviceFetcher.setListener(null);
                    this.serviceFetcher = null;
                }
                setInternalState(InternalState.INTERNAL_STATE_STOPPED);
            }
        }
    }

    @Override
    public String getVersion() {
        //Service info cache uses this method also.  So must not return null.
        return "1.3.2";
    }

    @Override
    public boolean updateServiceInfoManually() {
        // Runs a new updater independent of internalState. onUpdated or onUpdateFailed recognise
        // it by identity and report to the manual-update listener methods.
        if (canUpdateServiceInfoManually()) {
            this.manualUpdateTask = this.taskFactory.createUpdater(this.context);
            this.manualUpdateTask.setListByIdUrl(this.appConfig.getListByIdUrl());
            this.manualUpdateTask.setUserId(this.settingsStore.getUserId());
            this.manualUpdateTask.setServiceInfoSource(this.serviceInfoCache);
            this.manualUpdateTask.setListener(this);
            this.manualUpdateTask.start(this.handler);
            return true;
        }

        return false;
    }

    /**
     * Stands in when no listener is set. Its canAcceptService returns false, so every detected
     * service is declined.
     */
    private static class NoOpListener implements LanleBexManagerListener {

        @Override
        public void onChangeState(LanleBexState state) {
        }

        @Override
        public boolean canAcceptService(LanleBexFormatType formatType, int serviceId) {
            return false;
        }

        @Override
        public void onNotAcceptService(LanleBexFormatType formatType, int serviceId) {
        }

        @Override
        public void onAcceptService(LanleBexFormatType formatType, int serviceId) {
        }

        @Override
        public void onEndFetching(LanleBexFormatType formatType, int serviceId, String url, String tag) {
        }

        @Override
        public void onFailToInitialize(LanleBexError error) {
        }

        @Override
        public void onErrorAudio(LanleBexError error) {
        }

        @Override
        public void onErrorFetching(LanleBexFormatType formatType, int serviceId, LanleBexError error) {
        }

        @Override
        public void onEndUpdateServiceInfoManually() {
        }

        @Override
        public void onErrorUpdateServiceInfoManually(LanleBexError error) {
        }

    }
}
