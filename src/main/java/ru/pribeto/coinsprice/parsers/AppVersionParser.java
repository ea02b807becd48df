/*
 * Reads an update-description XML document, compares the version it announces with the installed
 * app version, and records the result in preferences. The constructor parses the installed version
 * once. `parse` then walks pull-parser events, using open-flags for the `application` and
 * `description` elements to reject a double open or an unmatched close with an IOException. A
 * newer version sets `update.*` flags and stores the description text when `application` closes,
 * while an equal or older version removes every `update.*` key. `isChangedMajor` reports
 * afterwards whether the major number differed.
 */
package ru.pribeto.coinsprice.parsers;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class AppVersionParser {

    public static final String		LOG_TAG			= "coins:AppVersionParser" ;

	public static final String		TAG_APP 		= "application";
	public static final String		TAG_DESC 		= "description";
	public static final String		ATTR_VERSION 	= "version";

	private int mAppVersionMajor = 0;
	private int mAppVersionMinor = 0;
	
	private boolean mOpenedApp  = false;
	private boolean mOpenedDesc = false;
	
	private boolean mNeedSaveDesc = false;
	private boolean mChangedMajor = false;

	private String mDesc = null;
	
	
	public AppVersionParser(DB db) {
		// `split` takes a regex, hence the escaped dot; "2.5" gives major 2 and minor 5, and a
		// version without a dot leaves both at 0.
		String ver[] = UILApplication.getVersion().split("\\.");
		if( ver.length > 1 ){
			mAppVersionMajor = Integer.valueOf(ver[0]);
			mAppVersionMinor = Integer.valueOf(ver[1]);
		}
	}
	
	public boolean isChangedMajor() { return mChangedMajor; }
	
	public void parse(XmlPullParser xml) throws XmlPullParserException, IOException {
		
        int ver_major = 0;
		int ver_minor = 0;
		
		while( xml.getEventType() != XmlPullParser.END_DOCUMENT ) {
			
			switch( xml.getEventType() ) {
			
				case XmlPullParser.START_TAG:
					if(xml.getName().equalsIgnoreCase(TAG_APP)){
						
						// The open-flags are never reset between calls, so each instance is meant
						// for a single document.
						if( mOpenedApp ) { // doble open
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mOpenedApp = true;
						
						// Only the first attribute is examined, so `version` must come first;
						// otherwise the announced version stays 0.0 and counts as not newer.
						if( xml.getAttributeName(0).toLowerCase().equals(ATTR_VERSION) ) {
							String ver[] = xml.getAttributeValue(0).split("\\.");
							if( ver.length > 1 ){
								ver_major = Integer.valueOf(ver[0]);
								ver_minor = Integer.valueOf(ver[1]);
								Log.d(LOG_TAG, "version=" + ver_major + "." + ver_minor);
							}
						}

						// Zero-padding makes string comparison match numeric order: 1.10 becomes
						// "0001_0010", which sorts after "0001_0009" for 1.9.
						String new_version = String.format("%04d_%04d", ver_major, ver_minor);
						String old_version = String.format("%04d_%04d", mAppVersionMajor, mAppVersionMinor);
						
						if( new_version.compareTo(old_version) > 0 ) {

							// With equal majors, a newer padded string can only mean a larger
							// minor.
							if( mAppVersionMajor != ver_major ){
								PrefUtils.putBoolean("update.major_version", true);
								mChangedMajor = true;
							} else {
								PrefUtils.putBoolean("update.minor_version", true);
								PrefUtils.putBoolean("update.major_version", false);
								
								String new_ver = ver_major + "." + ver_minor;
								String middle_ver = PrefUtils.getString("update.version", "");
								Log.d(LOG_TAG, "new_ver=" + new_ver + ", middle_ver="  + middle_ver);
								// The "don't show" and shown-time keys are cleared only when the
								// announced version differs from the one stored last time.
								// Re-announcing the same version keeps the user's dialog choice.
								if( new_ver.compareTo(middle_ver) != 0 ){
									Log.d(LOG_TAG, "remove NO_SHOW_VERSION_DIALOG");
									PrefUtils.remove("update.no_show_dialog");
									PrefUtils.remove("update.showed_time_dialog");									
								}
							}
							PrefUtils.putString("update.version", ver_major + "." + ver_minor);

							mNeedSaveDesc = true;
						} else {
							PrefUtils.remove("update.minor_version");
							PrefUtils.remove("update.major_version");
							PrefUtils.remove("update.no_show_dialog");
							PrefUtils.remove("update.showed_time_dialog");
							PrefUtils.remove("update.description_dialog");
							PrefUtils.remove("update.version");
							
							mNeedSaveDesc = false;
						}
					} else if(xml.getName().equalsIgnoreCase(TAG_DESC)){
						if( mOpenedDesc ) { // doble open
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mOpenedDesc = true;
					}
					break;

				case XmlPullParser.TEXT:
					if( mOpenedDesc ) {
						// Only text inside `description` is kept; it is written out later when
						// `application` closes.
						mDesc = xml.getText();
					}
					break;
				
				case XmlPullParser.END_TAG:
					if( xml.getName().equalsIgnoreCase(TAG_APP)){
						if( !mOpenedApp ) { // close not opened
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mOpenedApp = false;

						// The description is saved only when the version was newer and a
						// description was actually seen.
						if( mNeedSaveDesc && mDesc != null ){
							PrefUtils.putString("update.description_dialog", mDesc);
						}
					} else if(xml.getName().equalsIgnoreCase(TAG_DESC)){
						if( !mOpenedDesc ) { // close not opened
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mOpenedDesc = false;
					}
					break;

				default:
					break;
			}
			xml.next();
		}
	}

}
