/*
 * Holds one level's identifiers, names and like data as plain strings, with a getter and setter
 * for each. Fields start as empty strings, a like count of "0" and a user-likes flag of "false",
 * so a no-argument instance reads as an unnamed level with no likes.
 */
package com.evtetec.common.packagelevelmanager;

public class LevelModel {

    private String levelId = "";
    private String packageId = "";
    private String levelName = "";
    private String packageName = "";
    /**
     * Kept as text rather than int or boolean; no parsing or validation happens in this class.
     */
    private String numberOfLikes = "0";
    private String userLikes = "false";

    public LevelModel() {}

    /**
     * Assigns each argument as given, so passing null replaces the non-null default.
     */
    public LevelModel(String levelId, String packageId, String levelName, String packageName, String numberOfLikes, String userLike) {
        this.levelId = levelId;
        this.packageId = packageId;
        this.levelName = levelName;
        this.packageName = packageName;
        this.numberOfLikes = numberOfLikes;
        this.userLikes = userLike;
    }


    //Getters
    public String getLevelId() {
        return levelId;
    }
    public String getLevelName() {
        return levelName;
    }
    public String getNumberOfLikes() {
        return numberOfLikes;
    }
    public String getPackageId() {
        return packageId;
    }
    public String getPackageName() {
        return packageName;
    }
    public String getUserLikes() {
        return userLikes;
    }


    //Setters
    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }
    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
    public void setNumberOfLikes(String numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public void setUserLikes(String userLikes) {
        this.userLikes = userLikes;
    }
}
