/*
 * Holds the feature capabilities of one device as a flat set of private boolean flags and integer
 * codes, each read through a getter and written through a setter. Most boolean flags start false.
 * The per-app push flags, isGluRecord and binPreviewFlag start true, and platform starts at 1, so
 * a freshly built instance already describes a default before any setter runs. No getter or setter
 * reads or writes more than one field or checks its argument, so the object keeps no rule between
 * fields. Whoever fills it decides which values belong together.
 */
package com.brirolor.blelib.bean;

/**
 * Plain mutable holder with no constructor of its own. The implicit no-argument constructor leaves
 * every field at its declared initial value until a setter changes it.
 */
public class DeviceFunBean {


    /**
     * This flag has no initializer, so it starts false. It is kept apart from the integer
     * gSenorFun below: setHaveGSenor and setGSenorFun each write only their own field, so the two
     * can disagree.
     */
    private boolean isHaveGSenor;//是否支持G-Senor 即计步
    /**
     * Starts false and is independent of gpsFun. setHaveGps and setGpsFun never touch each other's
     * field, so a caller that relies on both must set both.
     */
    private boolean isHaveGps;
    /**
     * Integer code with no initializer, so it reads 0 until setGpsFun is called. setGpsFun stores
     * any int unchanged, with no range check, so the valid values are fixed only by whoever sets
     * them.
     */
    private int gpsFun;
    /**
     * Stored as an int, so unlike isHaveHr it can hold more than two states. It starts at 0 and is
     * never kept in step with isHaveHr.
     */
    private int hrFun;//是否支持HR
    private boolean isHaveHr;
    /**
     * The only field with two getters (getGSenorFun, getgSenorFun) and two setters (setGSenorFun,
     * setgSenorFun). All four use this same field, so a value written through one spelling is seen
     * through the other.
     */
    private int gSenorFun;//是否支持G-Senor 即计步
    /**
     * The explicit 0 matches Java's default for an int field, so an unset bean reports 0 for both
     * this and sleepSetting.
     */
    private int stepSetting = 0;
    private int sleepSetting = 0;
    private boolean isHaveSedentary = false;//是否支持久坐提醒
    private boolean isHave24Setting = false;//是否有24小时心率索引设置
    private boolean isHaveCarousel = false;//是否支持轮播
    private boolean isSupportWatchFaceSet = false;//是否支持表盘设置
    private boolean isSupportWatchFaceCustomize = false;//是否支持表盘定制
    private boolean isSupportWatchFacePush = false;//是否支持推送定制表盘到app里
    /**
     * Kept apart from the plain resolution field further down. Each has its own getter and setter,
     * and neither is derived from the other.
     */
    private int deviceResolutionRatio = 0;//表盘分辨率，索引类
    private boolean isSupportContact = false;//是否支持联系人
    /**
     * The only integer field that starts at a nonzero value. An unset bean reports platform 1,
     * while every other int field reports 0.
     */
    private int platform = 1;//平台
    private int deviceShape = 0;//形状
    private boolean isNewMessageProtocol = false;
    private boolean isSupportRaiseToWakeTimeSet = false;
    private boolean isSupportQrCode = false;
    private boolean isSupportAlarm = false;
    private boolean isSupportDND = false;
    private boolean isSupportUnitSetting = false;//单位设置
    private boolean isSupportProfileSetting = false;//目标设置
    private boolean isSupport7Weather = false;
    private boolean isSupport20Notification = false;
    private boolean isLanguage5Bytes = false;
    private boolean isSupportHid = false;
    /**
     * Held as an int rather than a boolean, so setNfcFlag accepts any value, negatives included.
     * It starts at 0.
     */
    private int nfcFlag = 0;
    private boolean isSupportSos = false;
    private boolean isSupportBatteryReport = false;
    private boolean isSupportNucleicAcidCode = false;
    private boolean isSupportEventReminder = false;
    /**
     * Independent of isOTA further down. setSupportOta and setOTA write different fields, so
     * reading one says nothing about the other.
     */
    private boolean isSupportOta = false;
    private boolean isSupportContactExpand = false;
    private boolean isSupportNewWeather = false;
    private boolean isCustomDevice = false;
    private boolean isCwmSleep = false;
    private boolean isPairing = false;
    private boolean isDeviceInfo = false;
    /**
     * Starts true, unlike most non-push flags, so isGluRecord() reports true on a fresh bean until
     * setGluRecord(false) is called.
     */
    private boolean isGluRecord = true;
    private boolean isGlsSync = false;
    /**
     * Separate field from isSupportOta above, with its own getter isOTA and setter setOTA.
     */
    private boolean isOTA = false;
    /**
     * Starts at 0 and is unrelated in code to deviceResolutionRatio. setResolution changes only
     * this field.
     */
    private int resolution = 0;
    /**
     * Starts at 0. setCodeFormat stores any int without validation.
     */
    private int codeFormat = 0;
    /**
     * Because this field name already begins with "is", its accessors are named isIs565Bmp and
     * setIs565Bmp. is8Bytes and is5610AlgSleep follow the same pattern.
     */
    private boolean is565Bmp = false;
    private boolean is8Bytes = false;
    /**
     * Starts true. Its name lacks the "is" prefix, yet its getter is still isBinPreviewFlag.
     */
    private boolean binPreviewFlag = true;
    private boolean isSupportDiyOnlineWpaper = false;
    private boolean isSupportDiyRdefault = false;
    private boolean isSupportUserName = false;
    /**
     * Kept apart from isHaveSedentary. Both start false, and neither setter changes the other
     * field.
     */
    private boolean isSupportSedentary30 = false;
    private boolean is5610AlgSleep = false;
    /**
     * This field and wakeMergeLight5610 have no "is" prefix, so their getters are isRem2Light5610
     * and isWakeMergeLight5610.
     */
    private boolean rem2Light5610 = false;
    private boolean isSleepMonitor = false;
    /**
     * Read through isTakePhoto and written through setTakePhoto, which uses this because the
     * parameter has the same name.
     */
    private boolean takePhoto = false;
    private boolean wakeMergeLight5610 = false;
    private boolean isDrinkWater = false;
    private boolean isSupportBleNotification = false;
    /**
     * From here, each app has a pair of flags: isSupportX starts false and isPushX starts true.
     * The class never combines the two, so a fresh bean reports every push switch on and every
     * support switch off. Code that needs both conditions must read both getters.
     */
    private boolean isSupportKaKaoTalk = false;
    private boolean isPushKaKaoTalk = true;
    private boolean isSupportYouTube = false;
    private boolean isPushYouTube = true;
    private boolean isSupportMessenger = false;
    private boolean isPushMessenger = true;
    private boolean isSupportGmail = false;
    private boolean isPushGmail = true;
    private boolean isSupportSnapchat = false;
    private boolean isPushSnapchat = true;
    private boolean isSupportTikTok = false;
    private boolean isPushTikTok = true;
    private boolean isSupportPinterest = false;
    private boolean isPushPinterest = true;
    private boolean isSupportGooglechat = false;
    private boolean isPushGooglechat = true;
    private boolean isSupportLinkedin = false;
    private boolean isPushLinkedin = true;
    private boolean isSupportTumblr = false;
    private boolean isPushTumblr = true;
    private boolean isSupportFlickr = false;
    private boolean isPushFlickr = true;
    private boolean isSupportVk = false;
    private boolean isPushVk = true;
    private boolean isSupportZalo = false;
    private boolean isPushZalo = true;
    private boolean isSupportDingTalk = false;
    private boolean isPushDingTalk = true;
    private boolean isSupportWeiBo = false;
    private boolean isPushWeiBo = true;
    private boolean isSupportAlipay = false;
    private boolean isPushAlipay = true;
    private boolean isSupportTeams = false;
    private boolean isPushTeams = true;
    private boolean isSupportTelegram = false;
    private boolean isPushTelegram = true;
    private boolean isSupportOutLook = false;
    private boolean isPushOutLook = true;
    /**
     * Same pair pattern for apps outside the named list. isPushOther also starts true while
     * isSupportOther starts false.
     */
    private boolean isSupportOther = false;
    private boolean isPushOther = true;


    /**
     * Accessors are ordered alphabetically, not in field order. Each getter returns its field as
     * stored, with no computation.
     */
    public int getCodeFormat() {
        return codeFormat;
    }

    public int getDeviceResolutionRatio() {
        return deviceResolutionRatio;
    }

    public int getDeviceShape() {
        return deviceShape;
    }

    /**
     * Reads the same field as getgSenorFun further down. Both names work, and they always return
     * the same value.
     */
    public int getGSenorFun() {
        return gSenorFun;
    }

    public int getGpsFun() {
        return gpsFun;
    }

    public int getHrFun() {
        return hrFun;
    }

    public int getNfcFlag() {
        return nfcFlag;
    }

    /**
     * Returns 1 until setPlatform is called, because of the field initializer.
     */
    public int getPlatform() {
        return platform;
    }

    public int getResolution() {
        return resolution;
    }

    public int getSleepSetting() {
        return sleepSetting;
    }

    public int getStepSetting() {
        return stepSetting;
    }

    /**
     * Second spelling of the gSenorFun getter. It reads the same field that getGSenorFun,
     * setGSenorFun and setgSenorFun use.
     */
    public int getgSenorFun() {
        return gSenorFun;
    }

    /**
     * Returns true on a fresh bean because of the field initializer.
     */
    public boolean isBinPreviewFlag() {
        return binPreviewFlag;
    }

    public boolean isCustomDevice() {
        return isCustomDevice;
    }

    public boolean isCwmSleep() {
        return isCwmSleep;
    }

    public boolean isDeviceInfo() {
        return isDeviceInfo;
    }

    public boolean isDrinkWater() {
        return isDrinkWater;
    }

    public boolean isGlsSync() {
        return isGlsSync;
    }

    /**
     * Returns true on a fresh bean. Most other non-push flag getters return false until set.
     */
    public boolean isGluRecord() {
        return isGluRecord;
    }

    public boolean isHave24Setting() {
        return isHave24Setting;
    }

    public boolean isHaveCarousel() {
        return isHaveCarousel;
    }

    public boolean isHaveGSenor() {
        return isHaveGSenor;
    }

    public boolean isHaveGps() {
        return isHaveGps;
    }

    public boolean isHaveHr() {
        return isHaveHr;
    }

    public boolean isHaveSedentary() {
        return isHaveSedentary;
    }

    /**
     * The doubled "Is" comes from the field name is5610AlgSleep. It simply returns that field.
     */
    public boolean isIs5610AlgSleep() {
        return is5610AlgSleep;
    }

    public boolean isIs565Bmp() {
        return is565Bmp;
    }

    public boolean isIs8Bytes() {
        return is8Bytes;
    }

    public boolean isLanguage5Bytes() {
        return isLanguage5Bytes;
    }

    public boolean isNewMessageProtocol() {
        return isNewMessageProtocol;
    }

    /**
     * Reads isOTA only. isSupportOta is never consulted, so the two getters can return different
     * answers.
     */
    public boolean isOTA() {
        return isOTA;
    }

    public boolean isPairing() {
        return isPairing;
    }

    /**
     * Push getters return true on a fresh bean and do not consult the matching isSupport flag. For
     * example, isPushAlipay() is true even while isSupportAlipay() is false.
     */
    public boolean isPushAlipay() {
        return isPushAlipay;
    }

    public boolean isPushDingTalk() {
        return isPushDingTalk;
    }

    public boolean isPushFlickr() {
        return isPushFlickr;
    }

    public boolean isPushGmail() {
        return isPushGmail;
    }

    public boolean isPushGooglechat() {
        return isPushGooglechat;
    }

    public boolean isPushKaKaoTalk() {
        return isPushKaKaoTalk;
    }

    public boolean isPushLinkedin() {
        return isPushLinkedin;
    }

    public boolean isPushMessenger() {
        return isPushMessenger;
    }

    public boolean isPushOther() {
        return isPushOther;
    }

    public boolean isPushOutLook() {
        return isPushOutLook;
    }

    public boolean isPushPinterest() {
        return isPushPinterest;
    }

    public boolean isPushSnapchat() {
        return isPushSnapchat;
    }

    public boolean isPushTeams() {
        return isPushTeams;
    }

    public boolean isPushTelegram() {
        return isPushTelegram;
    }

    public boolean isPushTikTok() {
        return isPushTikTok;
    }

    public boolean isPushTumblr() {
        return isPushTumblr;
    }

    public boolean isPushVk() {
        return isPushVk;
    }

    public boolean isPushWeiBo() {
        return isPushWeiBo;
    }

    public boolean isPushYouTube() {
        return isPushYouTube;
    }

    public boolean isPushZalo() {
        return isPushZalo;
    }

    public boolean isRem2Light5610() {
        return rem2Light5610;
    }

    public boolean isSleepMonitor() {
        return isSleepMonitor;
    }

    public boolean isSupport20Notification() {
        return isSupport20Notification;
    }

    public boolean isSupport7Weather() {
        return isSupport7Weather;
    }

    public boolean isSupportAlarm() {
        return isSupportAlarm;
    }

    /**
     * Support getters return false until their setter is called, whatever the matching push flag
     * holds.
     */
    public boolean isSupportAlipay() {
        return isSupportAlipay;
    }

    public boolean isSupportBatteryReport() {
        return isSupportBatteryReport;
    }

    public boolean isSupportBleNotification() {
        return isSupportBleNotification;
    }

    public boolean isSupportContact() {
        return isSupportContact;
    }

    public boolean isSupportContactExpand() {
        return isSupportContactExpand;
    }

    public boolean isSupportDND() {
        return isSupportDND;
    }

    public boolean isSupportDingTalk() {
        return isSupportDingTalk;
    }

    public boolean isSupportDiyOnlineWpaper() {
        return isSupportDiyOnlineWpaper;
    }

    public boolean isSupportDiyRdefault() {
        return isSupportDiyRdefault;
    }

    public boolean isSupportEventReminder() {
        return isSupportEventReminder;
    }

    public boolean isSupportFlickr() {
        return isSupportFlickr;
    }

    public boolean isSupportGmail() {
        return isSupportGmail;
    }

    public boolean isSupportGooglechat() {
        return isSupportGooglechat;
    }

    public boolean isSupportHid() {
        return isSupportHid;
    }

    public boolean isSupportKaKaoTalk() {
        return isSupportKaKaoTalk;
    }

    public boolean isSupportLinkedin() {
        return isSupportLinkedin;
    }

    public boolean isSupportMessenger() {
        return isSupportMessenger;
    }

    public boolean isSupportNewWeather() {
        return isSupportNewWeather;
    }

    public boolean isSupportNucleicAcidCode() {
        return isSupportNucleicAcidCode;
    }

    /**
     * Reads isSupportOta, not isOTA. See isOTA for the separate flag.
     */
    public boolean isSupportOta() {
        return isSupportOta;
    }

    public boolean isSupportOther() {
        return isSupportOther;
    }

    public boolean isSupportOutLook() {
        return isSupportOutLook;
    }

    public boolean isSupportPinterest() {
        return isSupportPinterest;
    }

    public boolean isSupportProfileSetting() {
        return isSupportProfileSetting;
    }

    public boolean isSupportQrCode() {
        return isSupportQrCode;
    }

    public boolean isSupportRaiseToWakeTimeSet() {
        return isSupportRaiseToWakeTimeSet;
    }

    public boolean isSupportSedentary30() {
        return isSupportSedentary30;
    }

    public boolean isSupportSnapchat() {
        return isSupportSnapchat;
    }

    public boolean isSupportSos() {
        return isSupportSos;
    }

    public boolean isSupportTeams() {
        return isSupportTeams;
    }

    public boolean isSupportTelegram() {
        return isSupportTelegram;
    }

    public boolean isSupportTikTok() {
        return isSupportTikTok;
    }

    public boolean isSupportTumblr() {
        return isSupportTumblr;
    }

    public boolean isSupportUnitSetting() {
        return isSupportUnitSetting;
    }

    public boolean isSupportUserName() {
        return isSupportUserName;
    }

    public boolean isSupportVk() {
        return isSupportVk;
    }

    public boolean isSupportWatchFaceCustomize() {
        return isSupportWatchFaceCustomize;
    }

    public boolean isSupportWatchFacePush() {
        return isSupportWatchFacePush;
    }

    public boolean isSupportWatchFaceSet() {
        return isSupportWatchFaceSet;
    }

    public boolean isSupportWeiBo() {
        return isSupportWeiBo;
    }

    public boolean isSupportYouTube() {
        return isSupportYouTube;
    }

    public boolean isSupportZalo() {
        return isSupportZalo;
    }

    public boolean isTakePhoto() {
        return takePhoto;
    }

    public boolean isWakeMergeLight5610() {
        return wakeMergeLight5610;
    }

    /**
     * Setters store their argument directly. Calling one twice keeps only the last value, and no
     * other field changes.
     */
    public void setBinPreviewFlag(boolean binPreviewFlag) {
        this.binPreviewFlag = binPreviewFlag;
    }

    public void setCodeFormat(int codeFormat) {
        this.codeFormat = codeFormat;
    }

    /**
     * The parameter drops the "is" prefix, so the assignment can target the field without this.
     * Most other setters follow the same pattern.
     */
    public void setCustomDevice(boolean customDevice) {
        isCustomDevice = customDevice;
    }

    public void setCwmSleep(boolean cwmSleep) {
        isCwmSleep = cwmSleep;
    }

    public void setDeviceInfo(boolean deviceInfo) {
        isDeviceInfo = deviceInfo;
    }

    public void setDeviceResolutionRatio(int deviceResolutionRatio) {
        this.deviceResolutionRatio = deviceResolutionRatio;
    }

    public void setDeviceShape(int deviceShape) {
        this.deviceShape = deviceShape;
    }

    public void setDrinkWater(boolean drinkWater) {
        isDrinkWater = drinkWater;
    }

    /**
     * Writes the same field as setgSenorFun at the end of the class. Whichever of the two runs
     * last decides the value.
     */
    public void setGSenorFun(int gSenorFun) {
        this.gSenorFun = gSenorFun;
    }

    public void setGlsSync(boolean glsSync) {
        isGlsSync = glsSync;
    }

    public void setGluRecord(boolean gluRecord) {
        isGluRecord = gluRecord;
    }

    public void setGpsFun(int gpsFun) {
        this.gpsFun = gpsFun;
    }

    public void setHave24Setting(boolean have24Setting) {
        isHave24Setting = have24Setting;
    }

    public void setHaveCarousel(boolean haveCarousel) {
        isHaveCarousel = haveCarousel;
    }

    public void setHaveGSenor(boolean haveGSenor) {
        isHaveGSenor = haveGSenor;
    }

    public void setHaveGps(boolean haveGps) {
        isHaveGps = haveGps;
    }

    public void setHaveHr(boolean haveHr) {
        isHaveHr = haveHr;
    }

    public void setHaveSedentary(boolean haveSedentary) {
        isHaveSedentary = haveSedentary;
    }

    public void setHrFun(int hrFun) {
        this.hrFun = hrFun;
    }

    public void setIs5610AlgSleep(boolean is5610AlgSleep) {
        this.is5610AlgSleep = is5610AlgSleep;
    }

    public void setIs565Bmp(boolean is565Bmp) {
        this.is565Bmp = is565Bmp;
    }

    public void setIs8Bytes(boolean is8Bytes) {
        this.is8Bytes = is8Bytes;
    }

    public void setLanguage5Bytes(boolean language5Bytes) {
        isLanguage5Bytes = language5Bytes;
    }

    public void setNewMessageProtocol(boolean newMessageProtocol) {
        isNewMessageProtocol = newMessageProtocol;
    }

    public void setNfcFlag(int nfcFlag) {
        this.nfcFlag = nfcFlag;
    }

    /**
     * Changes only isOTA. isSupportOta keeps whatever it held before.
     */
    public void setOTA(boolean OTA) {
        isOTA = OTA;
    }

    public void setPairing(boolean pairing) {
        isPairing = pairing;
    }

    /**
     * Replaces the initial 1. There is no check, so 0 or a negative value is stored as given.
     */
    public void setPlatform(int platform) {
        this.platform = platform;
    }

    /**
     * Push setters affect only the push flag. Turning a push flag off leaves the matching support
     * flag unchanged.
     */
    public void setPushAlipay(boolean pushAlipay) {
        isPushAlipay = pushAlipay;
    }

    public void setPushDingTalk(boolean pushDingTalk) {
        isPushDingTalk = pushDingTalk;
    }

    public void setPushFlickr(boolean pushFlickr) {
        isPushFlickr = pushFlickr;
    }

    public void setPushGmail(boolean pushGmail) {
        isPushGmail = pushGmail;
    }

    public void setPushGooglechat(boolean pushGooglechat) {
        isPushGooglechat = pushGooglechat;
    }

    public void setPushKaKaoTalk(boolean pushKaKaoTalk) {
        isPushKaKaoTalk = pushKaKaoTalk;
    }

    public void setPushLinkedin(boolean pushLinkedin) {
        isPushLinkedin = pushLinkedin;
    }

    public void setPushMessenger(boolean pushMessenger) {
        isPushMessenger = pushMessenger;
    }

    public void setPushOther(boolean pushOther) {
        isPushOther = pushOther;
    }

    public void setPushOutLook(boolean pushOutLook) {
        isPushOutLook = pushOutLook;
    }

    public void setPushPinterest(boolean pushPinterest) {
        isPushPinterest = pushPinterest;
    }

    public void setPushSnapchat(boolean pushSnapchat) {
        isPushSnapchat = pushSnapchat;
    }

    public void setPushTeams(boolean pushTeams) {
        isPushTeams = pushTeams;
    }

    public void setPushTelegram(boolean pushTelegram) {
        isPushTelegram = pushTelegram;
    }

    public void setPushTikTok(boolean pushTikTok) {
        isPushTikTok = pushTikTok;
    }

    public void setPushTumblr(boolean pushTumblr) {
        isPushTumblr = pushTumblr;
    }

    public void setPushVk(boolean pushVk) {
        isPushVk = pushVk;
    }

    public void setPushWeiBo(boolean pushWeiBo) {
        isPushWeiBo = pushWeiBo;
    }

    public void setPushYouTube(boolean pushYouTube) {
        isPushYouTube = pushYouTube;
    }

    public void setPushZalo(boolean pushZalo) {
        isPushZalo = pushZalo;
    }

    public void setRem2Light5610(boolean rem2Light5610) {
        this.rem2Light5610 = rem2Light5610;
    }

    /**
     * Changes only resolution. deviceResolutionRatio keeps its value and must be set through
     * setDeviceResolutionRatio.
     */
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setSleepMonitor(boolean sleepMonitor) {
        isSleepMonitor = sleepMonitor;
    }

    public void setSleepSetting(int sleepSetting) {
        this.sleepSetting = sleepSetting;
    }

    public void setStepSetting(int stepSetting) {
        this.stepSetting = stepSetting;
    }

    public void setSupport20Notification(boolean support20Notification) {
        isSupport20Notification = support20Notification;
    }

    public void setSupport7Weather(boolean support7Weather) {
        isSupport7Weather = support7Weather;
    }

    public void setSupportAlarm(boolean supportAlarm) {
        isSupportAlarm = supportAlarm;
    }

    /**
     * Support setters affect only the support flag. The push flag keeps its default of true unless
     * its own setter is called.
     */
    public void setSupportAlipay(boolean supportAlipay) {
        isSupportAlipay = supportAlipay;
    }

    public void setSupportBatteryReport(boolean supportBatteryReport) {
        isSupportBatteryReport = supportBatteryReport;
    }

    public void setSupportBleNotification(boolean supportBleNotification) {
        isSupportBleNotification = supportBleNotification;
    }

    public void setSupportContact(boolean supportContact) {
        isSupportContact = supportContact;
    }

    public void setSupportContactExpand(boolean supportContactExpand) {
        isSupportContactExpand = supportContactExpand;
    }

    public void setSupportDND(boolean supportDND) {
        isSupportDND = supportDND;
    }

    public void setSupportDingTalk(boolean supportDingTalk) {
        isSupportDingTalk = supportDingTalk;
    }

    public void setSupportDiyOnlineWpaper(boolean supportDiyOnlineWpaper) {
        isSupportDiyOnlineWpaper = supportDiyOnlineWpaper;
    }

    public void setSupportDiyRdefault(boolean supportDiyRdefault) {
        isSupportDiyRdefault = supportDiyRdefault;
    }

    public void setSupportEventReminder(boolean supportEventReminder) {
        isSupportEventReminder = supportEventReminder;
    }

    public void setSupportFlickr(boolean supportFlickr) {
        isSupportFlickr = supportFlickr;
    }

    public void setSupportGmail(boolean supportGmail) {
        isSupportGmail = supportGmail;
    }

    public void setSupportGooglechat(boolean supportGooglechat) {
        isSupportGooglechat = supportGooglechat;
    }

    public void setSupportHid(boolean supportHid) {
        isSupportHid = supportHid;
    }

    public void setSupportKaKaoTalk(boolean supportKaKaoTalk) {
        isSupportKaKaoTalk = supportKaKaoTalk;
    }

    public void setSupportLinkedin(boolean supportLinkedin) {
        isSupportLinkedin = supportLinkedin;
    }

    public void setSupportMessenger(boolean supportMessenger) {
        isSupportMessenger = supportMessenger;
    }

    public void setSupportNewWeather(boolean supportNewWeather) {
        isSupportNewWeather = supportNewWeather;
    }

    public void setSupportNucleicAcidCode(boolean supportNucleicAcidCode) {
        isSupportNucleicAcidCode = supportNucleicAcidCode;
    }

    public void setSupportOta(boolean supportOta) {
        isSupportOta = supportOta;
    }

    public void setSupportOther(boolean supportOther) {
        isSupportOther = supportOther;
    }

    public void setSupportOutLook(boolean supportOutLook) {
        isSupportOutLook = supportOutLook;
    }

    public void setSupportPinterest(boolean supportPinterest) {
        isSupportPinterest = supportPinterest;
    }

    public void setSupportProfileSetting(boolean supportProfileSetting) {
        isSupportProfileSetting = supportProfileSetting;
    }

    public void setSupportQrCode(boolean supportQrCode) {
        isSupportQrCode = supportQrCode;
    }

    public void setSupportRaiseToWakeTimeSet(boolean supportRaiseToWakeTimeSet) {
        isSupportRaiseToWakeTimeSet = supportRaiseToWakeTimeSet;
    }

    public void setSupportSedentary30(boolean supportSedentary30) {
        isSupportSedentary30 = supportSedentary30;
    }

    public void setSupportSnapchat(boolean supportSnapchat) {
        isSupportSnapchat = supportSnapchat;
    }

    public void setSupportSos(boolean supportSos) {
        isSupportSos = supportSos;
    }

    public void setSupportTeams(boolean supportTeams) {
        isSupportTeams = supportTeams;
    }

    public void setSupportTelegram(boolean supportTelegram) {
        isSupportTelegram = supportTelegram;
    }

    public void setSupportTikTok(boolean supportTikTok) {
        isSupportTikTok = supportTikTok;
    }

    public void setSupportTumblr(boolean supportTumblr) {
        isSupportTumblr = supportTumblr;
    }

    public void setSupportUnitSetting(boolean supportUnitSetting) {
        isSupportUnitSetting = supportUnitSetting;
    }

    public void setSupportUserName(boolean supportUserName) {
        isSupportUserName = supportUserName;
    }

    public void setSupportVk(boolean supportVk) {
        isSupportVk = supportVk;
    }

    public void setSupportWatchFaceCustomize(boolean supportWatchFaceCustomize) {
        isSupportWatchFaceCustomize = supportWatchFaceCustomize;
    }

    public void setSupportWatchFacePush(boolean supportWatchFacePush) {
        isSupportWatchFacePush = supportWatchFacePush;
    }

    public void setSupportWatchFaceSet(boolean supportWatchFaceSet) {
        isSupportWatchFaceSet = supportWatchFaceSet;
    }

    public void setSupportWeiBo(boolean supportWeiBo) {
        isSupportWeiBo = supportWeiBo;
    }

    public void setSupportYouTube(boolean supportYouTube) {
        isSupportYouTube = supportYouTube;
    }

    public void setSupportZalo(boolean supportZalo) {
        isSupportZalo = supportZalo;
    }

    public void setTakePhoto(boolean takePhoto) {
        this.takePhoto = takePhoto;
    }

    public void setWakeMergeLight5610(boolean wakeMergeLight5610) {
        this.wakeMergeLight5610 = wakeMergeLight5610;
    }

    /**
     * Second spelling of the gSenorFun setter. It writes the same field as setGSenorFun.
     */
    public void setgSenorFun(int gSenorFun) {
        this.gSenorFun = gSenorFun;
    }
}
