/*
 * Keeps the current user's list of nearby users as a lazily built singleton. It holds the
 * location, the numeric UIDs and the custom user IDs, and overrides the BaseUsersMgr hooks for
 * directory, key, file names and JSON under the owner UID. The constructor calls load() only when
 * a user is logged in. resetInstance builds a fresh object so it picks up a new current UID.
 * getLastPage pages the custom IDs in blocks of 28, while state and mode live only in memory.
 */
package am.imsdk.audio;

import am.imsdk.user.UserManager;
import am.imsdk.t.DTTool;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AroundUsers extends BaseUsersMgr
{
  private double longitude;
  private double latitude;
  /**
   * Neither state nor mode goes into toJson, so each new instance starts at Normal and 0.
   */
  private IMMyselfAround.State state = IMMyselfAround.State.Normal;
  private int mode = 0;

  @Override
  public final String[] getDirNames()
  {
    return new String[] { "IAUM" };
  }

  @Override
  public final String[] getKeyParts()
  {
    return new String[] { "IMAroundUsersMgr" };
  }

  @Override
  public final String getFileSuffix()
  {
    // The suffix is the encoded form of ownerUid, while getFileBase uses the plain decimal UID.
    return DTTool.getEncodedString(this.ownerUid);
  }

  @Override
  public final String getFileBase()
  {
    return String.valueOf(this.ownerUid);
  }

  @Override
  public final String toJson() throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("mLongitude", this.longitude);
    json.put("mLatitude", this.latitude);
    // uidList and customUserIDList come from the parent class.
    json.put("mUIDsList", new JSONArray(this.uidList));
    json.put("mCustomUserIDsList", new JSONArray(this.customUserIDList));
    return json.toString();
  }

  @Override
  public final void fromJson(JSONObject json) throws JSONException
  {
    // A null object leaves every field as it was.
    if (json == null) {
      return;
    }

    if (json.has("mLongitude")) {
      this.longitude = json.getDouble("mLongitude");
    }

    if (json.has("mLatitude")) {
      this.latitude = json.getDouble("mLatitude");
    }

    // Stored lists replace the current ones only when they are not empty
    if (json.has("mUIDsList")) {
      JSONArray uids = json.getJSONArray("mUIDsList");
      // An empty stored array keeps whatever list is already in memory instead of clearing it.
      if ((uids != null) && (uids.length() > 0))
      {
        this.uidList.clear();
        for (int i = 0; i < uids.length(); i++)
          this.uidList.add(Long.valueOf(uids.getLong(i)));
      }
    }
    if (json.has("mCustomUserIDsList")) {
      JSONArray customUserIDs = json.getJSONArray("mCustomUserIDsList");
      if ((customUserIDs != null) && (customUserIDs.length() > 0))
      {
        this.customUserIDList.clear();
        for (int i = 0; i < customUserIDs.length(); i++)
          this.customUserIDList.add(customUserIDs.getString(i));
      }
    }
  }

  @Override
  public final void reset() {
  }

  public AroundUsers() {
    this.ownerUid = UserManager.getInstance().getCurrentUID();
    // A UID of 0 means nobody is logged in, so nothing is loaded and the lists stay as the parent
    // built them.
    if (this.ownerUid != 0L)
      load();
  }

  // Custom user IDs of the last page, 28 entries per page
  public final ArrayList getLastPage()
  {
    // Integer division rounds down to the page start. With 60 IDs, (59 / 28) = 2 and start = 56,
    // giving 4 entries; with 56 IDs, start = 28 and a full page of 28. With no IDs, -1 / 28
    // truncates to 0, so the page is empty.
    int start = 28 * ((this.customUserIDList.size() - 1) / 28);
    ArrayList page = new ArrayList();
    for (int i = start; i < this.customUserIDList.size(); i++)
    {
      page.add(this.customUserIDList.get(i));
    }

    return page;
  }

  private static volatile AroundUsers instance = null;

  public static AroundUsers getInstance()
  {
    // Double-checked locking on the volatile field builds at most one instance across threads.
    if (instance == null) {
      synchronized (AroundUsers.class) {
        if (instance == null) {
          instance = new AroundUsers();
        }
      }
    }

    return instance;
  }

  public static void resetInstance()
  {
    synchronized (AroundUsers.class) {
      // The replacement runs the constructor again, so it reads the UID that is current now.
      instance = new AroundUsers();
    }
  }

  public final double getLongitude() {
    return this.longitude;
  }

  public final void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public final double getLatitude() {
    return this.latitude;
  }

  public final void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public final IMMyselfAround.State getState() {
    return this.state;
  }

  public final void setState(IMMyselfAround.State state) {
    this.state = state;
  }

  public final int getMode() {
    return this.mode;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }
}
