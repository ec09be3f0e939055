package co.openlight.lightprocessingservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to the Light processing service: the .lri to process and the paths of the processed
 * JPEG and DNG that it is to write (either may be null).
 */
public class ProcessRequest implements Parcelable {
    private final String mLriPath;
    private final String mProcessedJpegPath;
    private final String mProcessedDngPath;

    public ProcessRequest(String lriPath, String processedJpegPath, String processedDngPath) {
        mLriPath = lriPath;
        mProcessedJpegPath = processedJpegPath;
        mProcessedDngPath = processedDngPath;
    }

    /** Throws IllegalArgumentException when the request names no .lri. */
    public void validate() {
        if (mLriPath == null || mLriPath.isEmpty()) {
            throw new IllegalArgumentException("LRI path needs to be specified");
        }
    }

    public String getLriPath() {
        return mLriPath;
    }

    public String getProcessedJpegPath() {
        return mProcessedJpegPath;
    }

    public String getProcessedDngPath() {
        return mProcessedDngPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLriPath);
        dest.writeString(mProcessedJpegPath);
        dest.writeString(mProcessedDngPath);
    }

    public static final Creator<ProcessRequest> CREATOR = new Creator<ProcessRequest>() {
        @Override
        public ProcessRequest createFromParcel(Parcel in) {
            return new ProcessRequest(in.readString(), in.readString(), in.readString());
        }

        @Override
        public ProcessRequest[] newArray(int size) {
            return new ProcessRequest[size];
        }
    };
}
