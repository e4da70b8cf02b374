/*
 * Holds a list of tag records, each of which may carry its own list of child tags, so together
 * they form a tree inside a cache model whose lifelimit, size, offset, status and statuscode
 * fields come from the base class. TagsData can be passed between Android components as a
 * Parcelable, but only four scalar fields are flattened into a string array, so children and the
 * selected flag do not travel. Children can be read as stored or as a new list ordered by
 * display_level.
 */
package com.quanovo.staffsnap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagsListModel extends BaseCacheModel {

	private ArrayList<TagsData> data;

	/**
	 * @return the data
	 */
	public ArrayList<TagsData> getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(ArrayList<TagsData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// The null check sits here because dataToVerboseString iterates data directly and would
		// throw on a null list.
		return "TypeListModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status=" + status
				+ ", statuscode=" + statuscode + "]";
	}

	/**
	 * Concatenates each tag's verbose string between braces with no separator; data must be
	 * non-null, and an empty list yields "{}".
	 */
	public String dataToVerboseString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (TagsData s : data) {
			sb.append(s.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}


	/**
	 * One tag node: children holds sub-tags and display_level orders siblings; selected is kept
	 * only in memory.
	 */
	public static class TagsData implements Parcelable {
		private String id;
		private String name;
		private String pathname;
		private int display_level;
		private List<TagsData> children;
		private boolean selected;

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the pathname
		 */
		public String getPathname() {
			return pathname;
		}
		/**
		 * @param pathname the pathname to set
		 */
		public void setPathname(String pathname) {
			this.pathname = pathname;
		}
		/**
		 * @return the display_level
		 */
		public int getDisplay_level() {
			return display_level;
		}
		/**
		 * @param display_level the display_level to set
		 */
		public void setDisplay_level(int display_level) {
			this.display_level = display_level;
		}
		/**
		 * @return the children
		 */
		public List<TagsData> getChildren() {
			return children;
		}

		/**
		 * Sorts a new list, so the stored children keep their order; children must be set first,
		 * since addAll on a null list throws.
		 */
		public List<TagsData> getChildrenSorted() {
			List<TagsData> childrenSorted = new ArrayList<TagsListModel.TagsData>();
			childrenSorted.addAll(children);
			Collections.sort(childrenSorted, new TgasComparator());

			return childrenSorted;
		}

		/**
		 * @param children the children to set
		 */
		public void setChildren(List<TagsData> children) {
			this.children = children;
		}

		@Override
		public String toString() {
			return name;
		}
		public String toVerboseString() {
			return "ShopData [id=" + id + ", name=" + name + ", pathname=" + pathname
					+ ", display_level=" + display_level + ", children=" + children
					+ "]";
		}


		public TagsData() {
			super();
		}

		
        /**
         * Reads back exactly the four-string array written by writeToParcel, in the same order, so
         * both methods must change together.
         */
        public TagsData(Parcel in) {
        	String[] data = new String[4];
        	in.readStringArray(data);
        	id = data[0];
            name = data[1];
            pathname = data[2];
            // The level travels as text, so it is parsed back; a non-numeric string here would
            // throw NumberFormatException.
            display_level = Integer.parseInt(data[3]);
        }
        
        /**
         * Parcelable.Creator that instantiates TagsData objects
         **/
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
                public TagsData createFromParcel(Parcel in) {
                    return new TagsData(in);
                }

                public TagsData[] newArray(int size) {
                    return new TagsData[size];
                }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            // Order is id, name, pathname, level, matching the indexes read in the Parcel
            // constructor.
            dest.writeStringArray(new String[] {id, name, pathname, String.valueOf(display_level)});
        }

		/**
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}

		/**
		 * @param selected the selected to set
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		private class TgasComparator implements Comparator<TagsData> {
			@Override
			public int compare(TagsData lhs, TagsData rhs) {
				// Ascending by display_level: for levels 3 and 1 the result is 2, so the level-1
				// tag sorts first.
				return lhs.getDisplay_level() - rhs.getDisplay_level();
			}
		}
	}
}
