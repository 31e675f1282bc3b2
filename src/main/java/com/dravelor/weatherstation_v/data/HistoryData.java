/*
 * Carries one day's date with its high and low reading through an Intent. writeToParcel flattens
 * the date to epoch milliseconds, followed by the high and then the low float. CREATOR rebuilds an
 * instance by reading a Parcel in that same order.
 */
package com.dravelor.weatherstation_v.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One day of the history list: its date with the day's high and low reading. Parcelable, as the
 * list travels to HistoryListActivity in an Intent.
 */
public class HistoryData implements Parcelable {
	private Calendar date;
	private float hiDegree;
	private float lowDegree;

	public HistoryData(Calendar date, float high, float low) {
		this.date = date;
		this.hiDegree = high;
		this.lowDegree = low;
	}

	/**
	 * Reads in the order writeToParcel writes, so changing either method alone shifts every field.
	 * Only the instant survives, and the rebuilt Calendar takes the default time zone.
	 */
	private HistoryData(Parcel in) {
		date = Calendar.getInstance();
		date.setTimeInMillis(in.readLong());
		hiDegree = in.readFloat();
		lowDegree = in.readFloat();
	}

	public Calendar getDate() {
		return date;
	}

	public float getHiDegree() {
		return hiDegree;
	}

	public float getLowDegree() {
		return lowDegree;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date.getTimeInMillis());
		dest.writeFloat(hiDegree);
		dest.writeFloat(lowDegree);
	}

	/**
	 * Android looks up this field by the name CREATOR when it unparcels the list.
	 */
	public static final Parcelable.Creator<HistoryData> CREATOR = new Parcelable.Creator<HistoryData>() {
		@Override
		public HistoryData createFromParcel(Parcel in) {
			return new HistoryData(in);
		}

		@Override
		public HistoryData[] newArray(int size) {
			return new HistoryData[size];
		}
	};
}
