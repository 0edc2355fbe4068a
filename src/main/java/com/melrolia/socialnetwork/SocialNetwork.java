package com.melrolia.socialnetwork;

/**
 * TYPE_ values are matched case-sensitively by SocialNetworkManager; any other string yields null.
 */
public class SocialNetwork {
    /** Sina Weibo social network. */
    public static final String TYPE_WEIBO = "weibo";
    /** Facebook social network. */
    public static final String TYPE_FACEBOOK = "facebook";
    
    public static final String DATA_MESSGE = "message";
    public static final String DATA_IMAGE_PATH = "imagePath";
    

}
