/*
 * Holds one banner's caption, image address and link. It can be passed between components as a
 * Parcelable or through Java serialization.
 */
package layout.common.myBanner;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * banner数据bean
 */
 
public class BannerBean implements Parcelable, Serializable
{

	public String text;
	public String imageUrl;
	public String linkUrl;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Despite the resId name, this getter and setResId read and write imageUrl, which BannerM
     * passes to the image loader as the address to fetch.
     */
    public String getResId() {
        return imageUrl;
    }

    public void setResId(String resId) {
        this.imageUrl = resId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
    
	////add for Parcelable begin
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order text, imageUrl, linkUrl. The Parcel constructor must
		// read them back in that same order, or the values shift into the wrong fields.
		dest.writeString( text);
		dest.writeString( imageUrl);
		dest.writeString( linkUrl );
	}
	
	public static final Creator<BannerBean> CREATOR = new Creator<BannerBean>() {
		@Override
		public BannerBean createFromParcel(Parcel source) {
			return new BannerBean( source );
		}

		@Override
		public BannerBean[] newArray(int size) {
			return new BannerBean[size];
		}
	};
	////add for Parcelable end
	
	public BannerBean(){}
	
	/**
	 * The resId argument is stored as imageUrl, matching the setResId naming above.
	 */
	public BannerBean( String text,String resId,String linkUrl)
	{
		this.text=text;
		this.imageUrl=resId;
		this.linkUrl=linkUrl;
	}
	
	//add for Parcelable
	public BannerBean ( Parcel source )
	{
		text=source.readString();
		imageUrl=source.readString();
		linkUrl=source.readString();
	}

}
