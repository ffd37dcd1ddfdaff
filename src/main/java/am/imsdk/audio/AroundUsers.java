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
  /**
   * Longitude and latitude are saved by toJson and restored by fromJson; state and mode are not
   * persisted.
   */
  private double longitude;
  private double latitude;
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
    // Both file name parts come from ownerUid, so each user's data is kept in its own file.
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
    JSONObject localJSONObject = new JSONObject();
    localJSONObject.put("mLongitude", this.longitude);
    localJSONObject.put("mLatitude", this.latitude);
    localJSONObject.put("mUIDsList", new JSONArray(this.uidList));
    localJSONObject.put("mCustomUserIDsList", new JSONArray(this.customUserIDList));
    return localJSONObject.toString();
  }

  @Override
  public final void fromJson(JSONObject paramJSONObject) throws JSONException
  {
    // A missing key leaves the current value untouched, so a partial JSON only overrides what it
    // contains.
    if (paramJSONObject == null) {
      return;
    }

    if (paramJSONObject.has("mLongitude")) {
      this.longitude = paramJSONObject.getDouble("mLongitude");
    }

    if (paramJSONObject.has("mLatitude")) {
      this.latitude = paramJSONObject.getDouble("mLatitude");
    }

    // Stored lists replace the current ones only when they are not empty
    if (paramJSONObject.has("mUIDsList")) {
      JSONArray localJSONArray1 = paramJSONObject.getJSONArray("mUIDsList");
      if ((localJSONArray1 != null) && (localJSONArray1.length() > 0))
      {
        this.uidList.clear();
        for (int i = 0; i < localJSONArray1.length(); i++)
          this.uidList.add(Long.valueOf(localJSONArray1.getLong(i)));
      }
    }
    if (paramJSONObject.has("mCustomUserIDsList")) {
      JSONArray localJSONArray2 = paramJSONObject.getJSONArray("mCustomUserIDsList");
      if ((localJSONArray2 != null) && (localJSONArray2.length() > 0))
      {
        this.customUserIDList.clear();
        for (int i = 0; i < localJSONArray2.length(); i++)
          this.customUserIDList.add(localJSONArray2.getString(i));
      }
    }
  }

  @Override
  public final void reset() {
  }

  public AroundUsers() {
    // With a UID of 0 nothing is loaded and all fields keep their defaults.
    this.ownerUid = UserManager.getInstance().getCurrentUID();
    if (this.ownerUid != 0L)
      load();
  }

  // Custom user IDs of the last page, 28 entries per page
  public final ArrayList getLastPage()
  {
    // Start index of the last full or partial page. For 60 IDs, (59 / 28) * 28 = 56, giving
    // entries 56 to 59; for exactly 28, start is 0 and all 28 come back; for an empty list, -1 /
    // 28 truncates to 0 and the result is empty.
    int i = 28 * ((this.customUserIDList.size() - 1) / 28);
    ArrayList localArrayList = new ArrayList();
    for (int j = i; j < this.customUserIDList.size(); j++)
    {
      localArrayList.add((String)this.customUserIDList.get(j));
    }

    return localArrayList;
  }

  private static volatile AroundUsers instance = null;

  public static AroundUsers getInstance()
  {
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
      // The new instance reads the UID that is current at this moment, so call this after the user
      // has changed.
      instance = new AroundUsers();
    }
  }

  public final double getLongitude() {
    return this.longitude;
  }

  public final void setLongitude(double paramDouble) {
    this.longitude = paramDouble;
  }

  public final double getLatitude() {
    return this.latitude;
  }

  public final void setLatitude(double paramDouble) {
    this.latitude = paramDouble;
  }

  public final IMMyselfAround.State getState() {
    return this.state;
  }

  public final void setState(IMMyselfAround.State paramState) {
    this.state = paramState;
  }

  public final int getMode() {
    return this.mode;
  }

  public final void setMode(int paramInt) {
    this.mode = paramInt;
  }
}
