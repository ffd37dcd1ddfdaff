/*
 * Mutable snapshot of one user: custom user id, latitude, longitude, main photo file id and
 * nickname, with plain getters and setters. Strings start as "" and the coordinates as 0.0, so an
 * unset position reads as (0, 0), which cannot be told apart from a real point there.
 */
package imsdk.data.customuserinfo;

/**
 * 用户信息快照
 */
public final class IMUser {
	private String customUserID = "";
	private double latitude;
	private double longitude;
	private String mainPhotoFileID = "";
	private String nickname = "";

	public String getCustomUserID() { return customUserID; }
	public void setCustomUserID(String customUserID) { this.customUserID = customUserID; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getMainPhotoFileID() { return mainPhotoFileID; }
	public void setMainPhotoFileID(String mainPhotoFileID) { this.mainPhotoFileID = mainPhotoFileID; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
}
