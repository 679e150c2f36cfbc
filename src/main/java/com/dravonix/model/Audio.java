/*
 * Audio records stored through Sugar ORM, which can also be passed between Android components as a
 * Parcel. The constructors and Parcel methods build instances. The static helpers query the audio
 * table by book_id and file_status. Each status is stored as a FileStatus ordinal, so reordering
 * that enum changes which stored rows every filter here matches. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them.
 */
package com.dravonix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Audio extends BaseFile implements Parcelable {

	@Expose
	String name;
	@Expose
	Double size;
	@Expose
	long audioId;

	public Audio(String androidPath, String s3FileName, String localfileName, String audioName, Double size) {
		super(androidPath, s3FileName, localfileName);
		this.name = audioName;
		this.size = size;
	}

	public Audio() {
	}

	/**
	 * Reads back in the same order writeToParcel writes. transferId, downloadTransferId and
	 * dateAddedToUpload are not in the Parcel, so a rebuilt copy keeps the field initializer value
	 * of -1 for both transfer ids and null for the date.
	 */
	protected Audio(Parcel in) {
		audioId = in.readLong();
		fileName = in.readString();
		name = in.readString();
		size = in.readDouble();
		androidPath = in.readString();
		bookId = in.readLong();
		localfileName = in.readString();
		fileStatus = in.readInt();
		s3FileName = in.readString();
		lastUpdate = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(audioId);
		dest.writeString(fileName);
		dest.writeString(name);
		// writeDouble unboxes size, so size must be non-null before parcelling.
		dest.writeDouble(size);
		dest.writeString(androidPath);
		dest.writeLong(bookId);
		dest.writeString(localfileName);
		dest.writeInt(fileStatus);
		dest.writeString(s3FileName);
		dest.writeString(lastUpdate);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Audio> CREATOR = new Creator<Audio>() {
		@Override
		public Audio createFromParcel(Parcel in) {
			return new Audio(in);
		}

		@Override
		public Audio[] newArray(int size) {
			return new Audio[size];
		}
	};

	public String getName() {
		return Util.getString(name);
	}

	public Double getSize() {
		return size;
	}

	public long getAudioId() {
		return audioId;
	}

	public void setAudioId(long id) {
		this.audioId = id;
	}

	public static ArrayList<Audio> getAudiosFromBook(String bookId) {
		return (ArrayList<Audio>) Audio.find(Audio.class, "book_id = ?", bookId);
	}

	public static ArrayList<Audio> getAudiosFromBook(Long bookId) {
		return getAudiosFromBook(String.valueOf(bookId));
	}

	/**
	 * Returns every audio of the book whose status is anything but NeedToDownload.
	 */
	public static List<Audio> getAudiosToPlay(String bookId) {
		int needToDownload = FileStatus.NeedToDownload.ordinal();
		return Audio.find(Audio.class, "book_id = ? AND file_status <> ?", bookId, String.valueOf(needToDownload));
	}

	/**
	 * Matches the Syncronized, NeedToDownload and DownloadEventually statuses.
	 * getAudiosAlreadyUploadedCount uses the same filter, so a change here should be made there
	 * too.
	 */
	public static List<Audio> getAudiosAlreadyUploaded(String bookId) {
		return Audio.find(Audio.class,
				"book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ?)",
				bookId,
				String.valueOf(FileStatus.Syncronized.ordinal()),
				String.valueOf(FileStatus.NeedToDownload.ordinal()),
				String.valueOf(FileStatus.DownloadEventually.ordinal()));
	}

	public static long getAudiosAlreadyUploadedCount(String bookId) {
		return Audio.count(Audio.class,
				"book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ?)",
				new String[]{bookId,
						String.valueOf(FileStatus.Syncronized.ordinal()),
						String.valueOf(FileStatus.NeedToDownload.ordinal()),
						String.valueOf(FileStatus.DownloadEventually.ordinal())});
	}

	/**
	 * Matches the Syncronized, NeedToProcess, NeedToUpload and NeedToPost statuses. Keep this in
	 * step with getAudiosAlreadyDownloadedCount.
	 */
	public static List<Audio> getAudiosAlreadyDownloaded(String bookId) {
		return Audio.find(Audio.class,
				"book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ? OR file_status = ?)",
				bookId,
				String.valueOf(FileStatus.Syncronized.ordinal()),
				String.valueOf(FileStatus.NeedToProcess.ordinal()),
				String.valueOf(FileStatus.NeedToUpload.ordinal()),
				String.valueOf(FileStatus.NeedToPost.ordinal()));
	}

	public static long getAudiosAlreadyDownloadedCount(String bookId) {
		return Audio.count(Audio.class,
				"book_id = ? AND (file_status = ? OR file_status = ? OR file_status = ? OR file_status = ?)",
				new String[]{bookId,
						String.valueOf(FileStatus.Syncronized.ordinal()),
						String.valueOf(FileStatus.NeedToProcess.ordinal()),
						String.valueOf(FileStatus.NeedToUpload.ordinal()),
						String.valueOf(FileStatus.NeedToPost.ordinal())});
	}

	public static long getAudiosCount(String bookId) {
		return Audio.count(Audio.class,
				"book_id = ?",
				new String[]{bookId});
	}

	/**
	 * A null audio does nothing. Otherwise every row with the same audio_id is deleted, so
	 * duplicate rows for one audioId are all removed, and zero matches is a no-op.
	 */
	public static void deleteAudio(Audio audio) {
		if (Util.isObjectNotNull(audio)) {
			long audioId = audio.getAudioId();
			List<Audio> audios = Audio.find(Audio.class, "audio_id = " + audioId);
			if (Util.isListFilled(audios)) {
				for (Audio a : audios) {
					a.delete();
				}
			}
		}
	}

	/**
	 * Uses raw SQL with LIMIT 1, so the list holds at most one NeedToDownload audio, or is empty
	 * when none is pending.
	 */
	public static List<Audio> getAudiosToDownload() {
		String needToDownload = String.valueOf(FileStatus.NeedToDownload.ordinal());
		return Audio.findWithQuery(Audio.class, "SELECT * FROM audio WHERE file_status = " + needToDownload + " LIMIT 1");
	}
}
