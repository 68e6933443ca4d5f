package com.example.zoompage2.pageitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One note on a page: its page, its position in page coordinates (pixels of the page image), its
 * type ("text", "voice_auto", "voice_custom", "video_auto", "video_custom") and its message (the
 * text, or the media file name).
 */
public class NoteItem implements Parcelable {

	public int pageNum;
	public float x;
	public float y;
	public String type;
	public String message;

	public NoteItem() {
	}

	public NoteItem(int pageNum, float x, float y, String type, String message) {
		this.pageNum = pageNum;
		this.x = x;
		this.y = y;
		this.type = type;
		this.message = message;
	}

	private NoteItem(Parcel in) {
		pageNum = in.readInt();
		x = in.readFloat();
		y = in.readFloat();
		type = in.readString();
		message = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pageNum);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeString(type);
		dest.writeString(message);
	}

	public static final Parcelable.Creator<NoteItem> CREATOR = new Parcelable.Creator<NoteItem>() {
		public NoteItem createFromParcel(Parcel in) {
			return new NoteItem(in);
		}

		public NoteItem[] newArray(int size) {
			return new NoteItem[size];
		}
	};
}
