/*
 * Holds one listed app's details and carries them across Android Parcels. writeToParcel writes the
 * eight fields in a fixed order, and the Parcel constructor reads them back in that same order, so
 * the two must always change together.
 */
package bravania.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One listed app: an installed package or an APK file found on storage.
 */
public class AppInfo implements Parcelable {
    public String name;
    public String packageName;
    public String version;
    public long installTime;
    public String path;
    public long size;
    public boolean isSystem;
    public boolean disabled;

    public AppInfo(String name, String packageName, String version, long installTime, String path, long size, boolean isSystem) {
        this.name = name;
        this.packageName = packageName;
        this.version = version;
        this.installTime = installTime;
        this.path = path;
        this.size = size;
        this.isSystem = isSystem;
    }

    /**
     * Java evaluates arguments left to right, so the reads follow the write order; disabled, which
     * the main constructor does not take, is read last because it was written last.
     */
    protected AppInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(), in.readLong(), in.readInt() != 0);
        disabled = in.readInt() != 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(version);
        dest.writeLong(installTime);
        dest.writeString(path);
        dest.writeLong(size);
        // Booleans travel as ints, 1 for true and 0 otherwise.
        dest.writeInt(isSystem ? 1 : 0);
        dest.writeInt(disabled ? 1 : 0);
    }
}
