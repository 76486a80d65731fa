package hk.torratix.api;

/**
 * Every address of the app's servers, built from one base address. The base is a setting: a run or
 * a test points it at its own server with setBaseUrl.
 */
public class ApiUrls {

    public static String baseUrl;

    /** The Parse server that holds the food database. */
    public static String parseServerUrl = "http://127.0.0.1:1337/parse/";

    // The app's own server, in the order of a user's journey; templates take each argument as %s.
    // Sign-up, login, password reset and the profile picture
    public static String userAccountUrl, loginUrl, REQUEST_PASSWORD_URL, userPictureUrl;
    // Facebook's Graph, for the profile picture of a Facebook login
    public static String facebookGraphUrl;
    // Service choice, registration and the profile
    public static String chooseServiceUrl, dropdownsUrl, userProfileViewUrl, USER_PROFILE_URL,
            userPhoneUrl;
    // Push registration
    public static String userDeviceInfoUrl;
    // Dashboards
    public static String summaryPageUrl, latestVersionUrl, dailyTrackerUrl, trackerDataUrl;
    // Diet
    public static String dietPlanUrl, updatePlansUrl, completeDietUrl;
    // Exercise
    public static String EXERCISE_PLANS_URL, COMPLY_PLANS_URL;
    // Water
    public static String waterLogsUrl, logWaterUrl, saveWaterTargetUrl, deleteWaterUrl,
            completeWaterUrl;
    // Weight
    public static String weightDetailUrl, saveWeightUrl, saveTargetWeightUrl, completeWeightUrl;
    // Counsellor, calls and messages
    public static String counsellorUrl, ratingUrl, callsUrl, messagesUrl, threadUrl, messageListUrl,
            threadsUrl;
    // Plans and payment
    public static String packagesUrl, orderUrl, saveOrderAddressUrl, applyCouponUrl, rewardUrl,
            orderInitiateUrl, orderSuccessUrl;
    // Referral
    public static String rewardDetailUrl, referralUrl;

    static {
        setBaseUrl("http://127.0.0.1:8080/");
    }

    public static void setBaseUrl(String base) {
        baseUrl = base;

        userAccountUrl = base + "api/consult/signup";
        loginUrl = base + "api/consult/login";
        REQUEST_PASSWORD_URL = base + "api/consult/password/reset";
        userPictureUrl = base + "api/consult/user/picture";
        facebookGraphUrl = base + "graph/";

        chooseServiceUrl = base + "api/consult/user/service";
        dropdownsUrl = base + "api/consult/profile/options/%s";
        userProfileViewUrl = base + "api/consult/user/%s/profile";
        USER_PROFILE_URL = base + "api/consult/user/profile";
        userPhoneUrl = base + "api/consult/user/phone";

        userDeviceInfoUrl = base + "api/consult/user/device";

        summaryPageUrl = base + "api/consult/user/%s/summary";
        latestVersionUrl = base + "api/consult/app/%s/version";
        dailyTrackerUrl = base + "api/consult/user/%s/day/%s";
        trackerDataUrl = base + "api/consult/user/%s/trackers/%s/%s";

        dietPlanUrl = base + "api/consult/user/%s/diet/plan/%s";
        updatePlansUrl = base + "api/consult/diet/comply";
        completeDietUrl = base + "api/consult/user/%s/diet/history/%s/%s";

        EXERCISE_PLANS_URL = base + "api/consult/user/%s/exercise/plan/%s";
        COMPLY_PLANS_URL = base + "api/consult/exercise/comply";

        waterLogsUrl = base + "api/consult/user/%s/water/logs/%s";
        logWaterUrl = base + "api/consult/water/log";
        saveWaterTargetUrl = base + "api/consult/water/target";
        deleteWaterUrl = base + "api/consult/water/delete";
        completeWaterUrl = base + "api/consult/user/%s/water/history/%s/%s";

        weightDetailUrl = base + "api/consult/user/%s/weight/logs";
        saveWeightUrl = base + "api/consult/weight/log";
        saveTargetWeightUrl = base + "api/consult/weight/target";
        completeWeightUrl = base + "api/consult/user/%s/weight/history/%s/%s";

        counsellorUrl = base + "api/consult/user/%s/counsellor";
        ratingUrl = base + "api/consult/counsellor/rating";
        callsUrl = base + "api/consult/user/%s/calls";
        messagesUrl = base + "api/consult/user/%s/messages";
        threadUrl = base + "api/consult/message/%s/thread";
        messageListUrl = base + "api/consult/message/new";
        threadsUrl = base + "api/consult/message/reply";

        packagesUrl = base + "api/consult/service/%s/user/%s/packages";
        orderUrl = base + "api/consult/user/%s/package/%s/order";
        saveOrderAddressUrl = base + "api/consult/order/address";
        applyCouponUrl = base + "api/consult/order/coupon";
        rewardUrl = base + "api/consult/order/reward";
        orderInitiateUrl = base + "api/consult/order/%s/user/%s/initiate";
        orderSuccessUrl = base + "api/consult/order/%s/user/%s/success";

        rewardDetailUrl = base + "api/consult/user/%s/reward";
        referralUrl = base + "api/consult/referral";
    }
}
