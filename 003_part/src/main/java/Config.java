/*
 * Keeps the client's settings in two 35-entry string tables addressed by short keys. Keys below
 * 100 index a general table persisted under "B", and keys 100 and up index the current network's
 * table, persisted under "NS-" plus the index held in key 0. loadConfig must run first: it opens
 * the record store, resets it to defaults overlaid with application properties when the entry
 * count or stored RMSVersion differs, then calls switchNetwork, which loads or seeds the network
 * table and derives the client id and connection state. Setters change only memory and mark a
 * table dirty, and save writes the dirty tables and closes the store. The class also loads icons
 * and alert sounds whose paths depend on key 106, keeps quick texts and MSISDN flags in the same
 * store, and offers string, hex, token and address helpers plus a reversible byte cipher used for
 * key 102.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Config
{
    public static final String[] operators = {
        "Westcell",
        "Westcell"
    };
    public static boolean debugMode = false;

    /**
     * Charset used by encode, decode and the cipher; initEncoding replaces it with the platform's
     * microedition.encoding property when the runtime rejects UTF-8.
     */
    private static String encoding = "UTF-8";
    /**
     * Record cache named "CFG", opened in loadConfig; every other store access here assumes
     * loadConfig has already run.
     */
    private static RecordCache store;
    private static String[] values; // the configuration values that are not operator dependant
    /**
     * Set by setString for keys below 100 and cleared once save writes the "B" record.
     */
    private static boolean valuesDirty;
    private static String[] networkValues; // the configuration values for a specific operator
    /**
     * Same for the network table, which save writes under "NS-" plus the index currently in key 0.
     */
    private static boolean networkDirty;
    /**
     * Cached copy of boolean key 122, refreshed on each switchNetwork, that lets sameAddress match
     * a bare name against a longer address.
     */
    private static boolean strictMatching;

    public static final int[] sizeLimits = { 1024, 10, 10, 1024, 1024, 1024, 1024, 1024 };

    /**
     * Indexed by bits 8–11 of an icon id whose bit 12 is clear; see getIcon.
     */
    private static final String[] iconDirs = {
        // directories below /icons/<mode>/
        "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark", "emoticons", "anim", "ao", "ac", "pbo_branded", "siginbackgroud", "im_sel"
    };

    /**
     * Indexed the same way when bit 12 of the icon id is set.
     */
    private static final String[] iconNames = {
        // icons directly below /icons/
        "oz_IMselector", "wait", "sysmsg", "checked", "unchecked", "error", "broken",  "pbo",  "about_provider", "softkey_bg", "sign_in_button"
    };

    public static boolean enabled = true;

    /**
     * The one player kept between alerts; currentSound holds the resource path it was created for,
     * so repeating the same sound restarts it instead of creating another.
     */
    private static Player player = null;
    private static String currentSound = null;

    public static final String getEncoding()
    {
        return encoding;
    }

    /**
     * Returns an empty array instead of throwing if the charset is unsupported, so callers never
     * see the checked exception.
     */
    public static final byte[] encode(final String str)
    {
        try {
            return str.getBytes(encoding);
        } catch(UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Likewise returns an empty string when the charset is unsupported.
     */
    public static final String decode(final byte[] bytes)
    {
        try {
            return new String(bytes, encoding);
        } catch(UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Probes the configured charset with an empty string; it has to run before anything encodes,
     * which is why loadConfig calls it first.
     */
    private static void initEncoding()
    {
        try {
            "".getBytes(encoding);
        } catch(UnsupportedEncodingException e) {
            // fall back to the platform encoding
            encoding = System.getProperty("microedition.encoding");
        }
    }

    /**
     * Compares the given version with the first stored RMSVersion entry: a null argument never
     * counts as a mismatch, while a missing stored entry always does.
     */
    private static boolean isVersionMismatch(final String sSWVersion)
    {
        String [] sSwVersionRs = store.getValues("RMSVersion");
        if(sSWVersion == null) return false;
        if(sSwVersionRs.length == 0) return true;
        if(!sSWVersion.equals(sSwVersionRs[0])) return true;
        return false;
    }

    public static final void loadConfig()
    {
        initEncoding();

        store = new RecordCache("CFG", -1, -1, false);

        // check if we already initialized the version and check it if we did
        final String version = Config.getProperty("RMSVersion", "0");

        // if wrong # of values, or SW version has changed, reset storage to valid default values
        values = store.getValues("B");
        // A table that is not exactly 35 entries long, or a version change, wipes the whole store,
        // network tables and quick texts included, before the version is rewritten. Example: a
        // stored RMSVersion of "3" and a property of "4" trigger the reset.
        if (values.length != 35 || isVersionMismatch(version))
        {
            store.deleteStore();
            store.putValuesChunked("RMSVersion", new String[] { version });

            // default values, one entry per key
            values = split("0;;0;;;;;2;;0;0;2;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;-1;0");
            // Application properties then override the 35 defaults, so descriptor values take
            // effect only on a reset; with an unchanged version the user's stored values are kept.
            applyAppProperties();
            // Key 31 gets a fresh random long as text; it forms the first half of the key for the
            // value in key 102, so that value reads back correctly only while key 31 stays the
            // same.
            setString((short) 31, Long.toString(new Random().nextLong()));
            // Initial network index comes from the NS-Def property, 0 when absent.
            setInt((short) 0, Config.getIntProperty("NS-Def", 0));
        }
        // Runs whether or not a reset happened, loading the stored network's table and setting
        // language and client id.
        switchNetwork(getInt((short) 0));
        // Seeded after switchNetwork because that call sets the language in which the ten default
        // texts (strings 53–62) are read.
        if(!hasConfigKey("QUICKTEXT"))
        {
            setQuickTexts(new String []{
                LangStrings.getString(53),
                    LangStrings.getString(54),
                    LangStrings.getString(55),
                    LangStrings.getString(56),
                    LangStrings.getString(57),
                    LangStrings.getString(58),
                    LangStrings.getString(59),
                    LangStrings.getString(60),
                    LangStrings.getString(61),
                    LangStrings.getString(62)
            });
        }
    }

    /**
     * Each step overlays one property onto the current value and passes the value itself as
     * fallback, so an absent property leaves it unchanged.
     */
    public static final void applyAppProperties()
    {
        // The two idle settings are given in minutes and stored in seconds:
        // IdleTimeBeforeBackground=5 stores 300, and with the property absent the default 20
        // becomes 1200.
        setInt((short) 16, 60 * Config.getIntProperty("IdleTimeBeforeBackground", getInt((short) 16)));
        setInt((short) 17, 60 * Config.getIntProperty("IdleTimeBeforeTurnOffBacklight", getInt((short) 17)));
        setInt((short) 18, Config.getIntProperty("MaxHist", getInt((short) 18)));
        setInt((short) 19, Config.getIntProperty("MaxActive", getInt((short) 19)));
        setInt((short) 20, Config.getIntProperty("MaxChatSize", getInt((short) 20)));
        setInt((short) 21, Config.getIntProperty("MaxChatDisplaySize", getInt((short) 21)));
        setBoolean((short) 10, Config.getBooleanProperty("ManualGetPresence", getBoolean((short) 10)));
        setInt((short) 22, Config.getIntProperty("TransactionTimeout", getInt((short) 22)));
        setBoolean((short) 23, Config.getBooleanProperty("UseBinaryTransport", getBoolean((short) 23)));
        setInt((short) 24, Config.getIntProperty("SmsResendSleep", getInt((short) 24)));
        setInt((short) 25, Config.getIntProperty("SmsResendMax", getInt((short) 25)));
        setString((short) 26, Config.getProperty("SWVersion", getString((short) 26)));

        setInt((short) 13, Config.getIntProperty("DefaultSortOrder", getInt((short) 13)));

        setInt((short) 28, Config.getIntProperty("REBusySleep", getInt((short) 28)));
        setInt((short) 27, Config.getIntProperty("EngineSleep", getInt((short) 27)));

        setInt((short) 29, Config.getIntProperty("TTL", getInt((short) 29)));
        setInt((short) 30, Config.getIntProperty("HttpRetryBeforeFallbackMax", getInt((short) 30)));
    }



    // ----------------------------------------------------------------------
    // general accessor methods
    // ----------------------------------------------------------------------

    public static final boolean getBoolean(final short configKey)
    {
        // Accepts any value starting with an upper-case T or with 1, so "True" and "10" are true
        // but "t" is false.
        final String s = getString(configKey);
        return s.startsWith("T") || s.startsWith("1");
    }

    public static final int getInt(final short configKey)
    {
        // Empty, missing or non-numeric values read as 0.
        return parseIntOr(getString(configKey), 0);
    }

    /**
     * Valid keys are 0–34 and 100–134, matching the two 35-entry tables; before loadConfig the
     * null table is caught and null is returned.
     */
    public static final String getString(final short configKey)
    {
        String sValue = null;
        try {
            if(configKey < 100)
                sValue = values[configKey];
            else {
                sValue = networkValues[configKey - 100];
                // The decryption key is key 31 followed by key 100, so the plain text comes back
                // only while both hold what they held when key 102 was written.
                if(configKey == 102) {
                    // stored encrypted with the random string and the user id as the key
                    sValue = decrypt(
                        getString((short) 31)
                        +getString((short) 100),
                        sValue
                    );
                }
            }
        } catch(NullPointerException e) {
            // not initialized yet
        }
        return sValue;
    }

    public static final void setBoolean(final short configKey, final boolean value)
    {
        setString(configKey, value?"T":"F");
    }

    public static final void setInt(final short configKey, final int value)
    {
        setString(configKey, Integer.toString(value));
    }

    public static final void setString(final short configKey, String value)
    {
        // Null is stored as an empty string.
        if(value == null)
            value = "";
        // Only the in-memory table changes; nothing reaches the store until save.
        if(configKey < 100) {
            if(values[configKey] != value) {
                values[configKey] = value;
                valuesDirty = true;
            }
        } else {
            // Key 102 is kept as the hex output of encrypt, keyed by key 31 plus key 100, and
            // getString reverses this on every read.
            if (configKey == 102) {
                // store encrypted with the random string and the user id as the key
                value = encrypt(
                    getString((short) 31)
                    +getString((short) 100),
                    value
                );
            }
            if(networkValues[configKey - 100] != value) {
                networkValues[configKey - 100] = value;
                networkDirty = true;
            }
        }
    }

    /**
     * Writes only the tables touched since the last save, then closes the cache. switchNetwork
     * replaces the network table in memory, so changes to it that were not saved are not written
     * under the old index.
     */
    public static final void save()
    {
        if(valuesDirty) {
            store.putValuesChunked("B", values);
            valuesDirty = false;
        }
        if(networkDirty) {
            final String key = "NS-" + Config.getInt((short) 0);
            store.putValuesChunked(key, networkValues);
            networkDirty = false;
        }
        store.close();
    }

    /**
     * Loads the table for the given network, records the index in key 0, applies the network's
     * mode to language and images, fills in a client id if none is set, and refreshes
     * strictMatching.
     */
    public static final void switchNetwork(final int networkIndex)
    {
        Config.getInt((short) 0);
        boolean changed = false;
        final String key = "NS-" + Integer.toString(networkIndex);
        networkValues = store.getValues(key);
        // A stored table of the wrong length, including none at all, is replaced from the NS-<n>
        // application property and marked dirty so the next save persists it.
        if(networkValues.length != 35) {
            // fall back to what is in the jad:
            networkValues = Config.split(Config.getProperty("NS-" + networkIndex, ""));
            changed = true;
            networkDirty = true;
        }
        // Neither source gave 35 entries, so the switch stops here before key 0 changes.
        if(networkValues.length != 35) {
            throw new IllegalStateException(
                "Config.changeNetworkConfig - "
                +"Failed to switch to network: " + networkIndex +"\n"
                +"Wrong number of network params in jad file!"
                +"\nsNetworkConfig.length=" + networkValues.length);
        }
        setInt((short) 0, networkIndex);

        // Key 106 is the per-network mode; it picks the language and the icon directory, which is
        // why the images cached by FramedScreen and ChatItem are released next.
        LangStrings.setLanguage(Config.getInt((short) 106));

        FramedScreen.releaseImages();

        ChatItem.releaseImages();

        // Set client id.
        String sClientId;
        if(isEmpty(sClientId = getString((short) 134))) {
            final String sSwName = getProperty("SWName", "");
            final String sSwVersion = getString((short) 26);
            final String sPhoneVendor = getProperty("PhoneVendor", "");
            final String sPhoneModel = getProperty("PhoneModel", "");

            if(!sSwName.equals("") && !sSwVersion.equals("") && !sPhoneVendor.equals("") && !sPhoneModel.equals("")) {
                // Normal case. Generate client id (cc 134)
                setString((short) 134,
                    "wv:"+sSwName+sSwVersion
                    +"$"+"16096"
                    +"@"+sPhoneVendor
                    +"."+sPhoneModel);
            } else {
                // Fall back to the client id from the network settings.
                if(!isEmpty(sClientId = getString((short) 104))) {
                    setString((short) 134, sClientId);
                } else {
                    setString((short) 134, "");
                }
            }
        }

        // Only after loading from the application property: key 102 arrives there in plain text,
        // so writing it back through setString stores it encrypted. Key 120 outside 0–2 is reset
        // to 0, and the connection state is recomputed.
        if(changed) {
            setString((short) 102, networkValues[2]);
            int preferredNetwork;
            if((preferredNetwork = Config.getInt((short) 120)) < 0 || preferredNetwork > 2)
                Config.setInt((short) 120, 0);

            updateConnectionState();
        }

        strictMatching = getBoolean((short) 122);
    }

    /**
     * Derives the 0/1 state kept in key 32 from keys 105, 120, 104 and 123; isAutoNetwork reads
     * that key later.
     */
    public static final void updateConnectionState()
    {
        int state = 0;
        if(Config.getInt((short) 105) == 1) {
            final int sub = Config.getInt((short) 123);
            final int mode;
            if((mode = Config.getInt((short) 120)) == 0
                && !isEmpty(getString((short) 104)))
            {
                if (mode != 0 && sub == 1) {
                    state = 1;
                    setInt((short) 123, 1);
                }
            } else {
                // Key 105 is 1 and either key 120 is not 0 or key 104 is empty, so the state is 1.
                state = 1;
                if (sub == 2)
                    setInt((short) 123, 2);
            }
        }

        // A platform network-access property of "pd" overrides everything: the state becomes 0 and
        // key 105 is cleared too.
        if (Config.getProperty("com.nokia.network.access", "").equals("pd"))
        {
            state = 0;
            setInt((short) 105, 0);
        }

        setInt((short) 32, state);
    }

    /**
     * Brand switches read by the chat screens (presence set back to available on sending, block
     * list enforced in chats, restricted chats with book entries). No network setting turns them on.
     */
    public static final boolean isAutoPresenceEnabled()
    {
        return false;
    }

    public static final boolean isBlockListEnabled()
    {
        return false;
    }

    public static final boolean isRestrictedMode()
    {
        return false;
    }

    /**
     * Key 106 holds one mode value per network; the same value also names the icon subdirectory
     * and selects the language.
     */
    public static final boolean isMode4()
    {
        return Config.getInt((short) 106) == 4;
    }

    public static final boolean isMode1()
    {
        return Config.getInt((short) 106) == 1;
    }

    public static final boolean isMode3()
    {
        return Config.getInt((short) 106) == 3;
    }

    public static final boolean isMode2()
    {
        return Config.getInt((short) 106) == 2;
    }


    // ----------------------------------------------------------------------
    // convenience methods
    // ----------------------------------------------------------------------

    public static final boolean getBooleanProperty(final String key, final boolean defaultValue)
    {
        // An absent or empty property gives the default; otherwise a leading T in any case or a
        // leading 1 means true, so "true" and "1" both count.
        final String sValue = getProperty(key, defaultValue?"T":"F");
        if (!isEmpty(sValue)) return (sValue.toUpperCase().startsWith("T") || sValue.startsWith("1"));
        else return defaultValue;
    }

    public static final int getIntProperty(final String key, final int defaultValue)
    {
        // An absent or non-numeric property gives defaultValue, e.g. "abc" with default 5 returns
        // 5.
        final String sValue = getProperty(key, Integer.toString(defaultValue));
        return parseIntOr(sValue, defaultValue);
    }

    public static final String getProperty(final String key, final String defaultValue)
    {
        // Reads the running MIDlet's application properties, so MessengerMIDlet.midlet must be set
        // before any call that reaches here.
        final String sValue = MessengerMIDlet.midlet.getAppProperty(key);

        if (!isEmpty(sValue)) return sValue;
        else return defaultValue;
    }



    public static final boolean usesSmsCir()
    {
        // Mask 0x12 tests bits 1 and 4 of key 123: values 2, 3 and 16 give true, while 1 gives
        // false.
        return (Config.getInt((short) 123) & 0x12) != 0;
    }

    public static final boolean usesTcpCir()
    {
        // Bit 0 only: 1 and 3 are true, 2 is false.
        return (Config.getInt((short) 123) & 0x01) != 0;
    }





    public final static boolean isAutoNetwork()
    {
        // True only when key 105 is 1, the derived state in key 32 is nonzero, key 104 is empty
        // and key 123 is 0.
        return (getInt((short) 105) == 1
            && getInt((short) 32) != 0
            && isEmpty(getString((short) 104))
            && getInt((short) 123) == 0);
    }

    public final static boolean isDefaultAlias() {
        // Needs key 104 to be set, plus either key 105 at 0 or an SMS bit in key 123.
        return (!isEmpty(getString((short) 104))
            && (getInt((short) 105) == 0 || usesSmsCir()));
    }



    /**
     * Decodes the id into a resource path and an optional frame. Example: 0x0213 has bit 12 clear,
     * type 2 ("incoming"), split flag 1 and index 3, so with mode "1" it loads
     * "/icons/1/incoming.png" and crops frame 3.
     */
    public static final synchronized Image getIcon(final short iconId)
    {

        Image img = null;
        final StringBuffer sb = new StringBuffer("/icons/");
        // Bit 12 chooses between mode-dependent directories and the fixed names directly below
        // /icons/.
        final int resType = iconId & 0x1000;
        final int type  = (iconId >> 8) & 0xF;
        final int doLoadSplit = (iconId >> 4) & 0xF;
        final int index = iconId & 0xF;
        if(resType == 0) {
            sb.append(getString((short) 106));
            sb.append("/");
            sb.append(iconDirs[type]);
        } else
            sb.append(iconNames[type]);
        sb.append(".png");
        final String iconFile = sb.toString();
        try {
            // A missing resource returns null rather than throwing.
            img = Image.createImage(iconFile);
        } catch(IOException e) {
            return null;
        }
        if(doLoadSplit != 0) {
            // some images hold 15 frames side by side
            final int rep = 15;
            // Integer division: a 150-pixel strip gives 10-pixel frames, and index 3 starts at
            // x=30.
            final int subWidth = img.getWidth() / rep;
            final Image subImg = Image.createImage(img, subWidth * index, 0, subWidth, img.getHeight(), 0);
            img = subImg;
        }
        return img;
    }

    private static void releasePlayer()
    {
        // Steps the player down in order (stop, deallocate, close) and rechecks the state after
        // each step, so a player in any of these states ends closed.
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED
                    || player.getState() == Player.UNREALIZED)
                {
                    player.close();
                }
            } catch(MediaException mex) {}
        }
        // Cleared even if a media error occurred, so the next playMedia creates a new player.
        player = null;
    }
    private static synchronized boolean playMedia(final String filePath, final String type)
    {
        if(isEmpty(filePath)) return false;

        try {
            // Sounds live below /icons/ plus the mode in key 106: mode 2 and "/IMAlert.mid" give
            // "/icons/2/IMAlert.mid".
            final String fullPath = "/icons/"+getString((short) 106)+filePath;
            // A different sound from last time frees the old player first, so at most one player
            // is held.
            if (!Config.isEmpty(currentSound)
                && !currentSound.equals(fullPath) )   // release the previously played sound first
            {
                releasePlayer();
            }

            // For the same sound the prefetched player is reused and simply started again.
            if(player == null){
                final InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(fullPath);
                player = Manager.createPlayer(is, type);
                player.prefetch();
            }
            player.start();
            currentSound = fullPath;
            return true;
        } catch(Exception ex) { releasePlayer(); return false; }
    }
    /**
     * Plays ContactAlert.mid for contact events and IMAlert.mid otherwise, falling back to the
     * platform warning sound on the shared display when the MIDI cannot be played.
     */
    public static final void playAlert(final boolean isContact)
    {
        String midiFile = null;
        String waveFile = null;
        if(isContact) {
            midiFile = "/ContactAlert";
        } else {
            midiFile = "/IMAlert";
        }

        if(!playMedia(midiFile+".mid", "audio/midi")) {
            final Alert alert = new Alert(null);
            alert.setType(AlertType.WARNING);
            AlertType alertType = alert.getType();
            alertType.playSound(OzCommunicator.display);
        }
    }


    // ----------------------------------------------------------------------
    // String utils
    // ----------------------------------------------------------------------

    /**
     * Compares two strings ignoring case over their common length.
     * Returns the difference of the first differing characters,
     * 1 if all common characters match and the first string is longer,
     * otherwise 0.
     */
    public static final int compareIgnoreCase(final String chatName, final String indexed)
    {   // prevent boundary error
        // Examples: "abc" vs "ABD" gives 'c' - 'd' = -1, "abcd" vs "ab" gives 1, and "ab" vs
        // "abcd" gives 0, so a shorter first string compares equal to any longer string it begins.
        final int smallest = Math.min(chatName.length(), indexed. length());
        for(int i = 0; i < smallest; ++i) {
            final int d = Character.toLowerCase(chatName.charAt(i)) - Character.toLowerCase(indexed.charAt(i));
            if(d != 0){
                return d;
            }
        }
        if (chatName.length() > smallest) return 1;
        else return 0;
    }

    /*
     * A token is either separated with ; or it exists as the entire string without ;
     */
    public static final void appendToken(final StringBuffer sb, final String token, final boolean isLast)
    {
        // A null buffer is ignored and a null token adds an empty entry; pass isLast for the final
        // token so no trailing ';' is written.
        if (sb!=null)
        {
            sb.append(token != null?token:"");
            if(!isLast)
                sb.append(';');
        }
    }

    /**
     * find the token given as 'value' among a list of ';' separated string
     * in a StringBuffer. Returns the index of the first ; before the token
     * if found. If not found returns -1
     */
    public static final int indexOfToken(final StringBuffer sb, final String value)
    {
        final int i = sb.length();
        if(i == 0)
            return -1;
        // Appends to the caller's buffer, so the buffer changes even when the token is not found.
        if(sb.charAt(i-1) != ';')
            sb.append(';'); // assume ; at end of each entry, fix it if it wasn't there
        final StringBuffer currentToken = new StringBuffer();
        int tokenStart = 0;
        for(int pos = 0; pos < sb.length(); ++pos)
        {
            final char ch = sb.charAt(pos);
            if(ch == ';')
            {
                // With "a;bb;c;" and "bb", the ';' at position 1 ends "a" and becomes tokenStart,
                // and the ';' at 4 ends "bb", so 1 is returned; the first token returns 0.
                if(currentToken.toString().equals(value))
                    return tokenStart;
                currentToken.setLength(0);
                tokenStart = pos;
            }
            else
                currentToken.append(ch);
        }
        return -1;
    }

    /** remove a token from a list of ; separated string
      * returns true if the token was found (and removed) or false otherwise
      */
    public static final boolean removeToken(final StringBuffer sb, final String value)
    {
        final int i = indexOfToken(sb, value);
        if(i != -1)
        {
            // Removes the token with one adjacent ';', the preceding one for later tokens and the
            // trailing one for the first: from "a;bb;c;" removing "bb" deletes positions 1–3
            // giving "a;c;", and removing "a" gives "bb;c;".
            sb.delete(i, i + value.length() + 1);
            return true;
        }
        return false;
    }



    // split a string of entries separated by ;
    // A trailing ; does not start an extra empty entry.
    public static final String [] split(final String separated)
    {
        return splitOn(separated, ';');
    }

    public static final String [] splitOn(final String str, final char separator)
    {
        int temp;
        int counter = 0;
        int start = 0;
        int end;

        // Null or empty input returns null, not an empty array.
        if(isEmpty(str))
            return null;

        // The first pass counts separators, and one more entry is added unless the string ends
        // with the separator: "a;;b;" gives 3 entries {"a","","b"} and "a;b" gives 2.
        while( ( temp = str.indexOf(separator, start) ) != -1 )
        {
            start = temp + 1;
            counter++;
        }

        if(str.charAt(str.length() - 1) != separator)
            counter++;

        final String [] result = new String[counter];

        // Reset counter, which is used for index of result array.
        counter = 0;
        start = 0;
        end = 0;

        // Split result string into chunks separated by given separator.
        while( ( temp = str.indexOf(separator, start) ) != -1 )
        {
            // Take current index from start.
            end = temp;
            // Adjacent separators store an empty string here rather than skipping the entry.
            result[counter] = str.substring(start, end);

            // Exclude separator from string.
            start = temp + 1;
            counter++;
        }

        // Last element does not have trailing separator, and it was not stored, so store it.
        if(counter < result.length)
            result[result.length - 1] = str.substring(start);

        return result;
    }

    public static final int parseIntOr(final String value, final int fallback)
    {
        try {
            // Also returns fallback for null, since parseInt rejects it.
            return Integer.parseInt(value);
        } catch(Exception e) {
            return fallback;
        }
    }

    public static final boolean isEmpty(final String s)
    {
        return s == null || s.length() == 0;
    }

    // return everything from the string up to the first occurrence of the given char, or the entire string if not found
    public static final String substringBefore(final String s, final char stop)
    {
        // Example: "user@host" with '@' gives "user"; s must not be null.
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == stop)
                return s.substring(0, i);
        return s;
    }

    // convert byte array to a hex string with lower case letters,
    public static final String toHex(final byte [] bytes)
    {
        final StringBuffer sb = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            // Masking removes the sign so -1 becomes 255 and prints "ff"; values below 16 get a
            // leading zero, e.g. 10 gives "0a".
            final int b = 0xFF & bytes[i];
            if(b < 0x10)
                sb.append('0');
            sb.append(Integer.toString(b, 16));
        }
        return sb.toString();
    }

    // convert a hex string into a (smaller) binary array
    public static final byte[] fromHex(final String s)
    {
        final int len = s.length();
        // An odd trailing character is ignored, so "0aff1" gives {0x0a, 0xff}; a non-hex pair
        // throws NumberFormatException.
        final int n = len / 2;
        final byte [] bm = new byte[n];
        for(int i = 0; i < n; i++)
        {
            final int off = i * 2;
            final String hexPair = s.substring(off, off + 2);
            bm[i] = (byte)Integer.parseInt(hexPair, 16);
        }

        return bm;
    }

    /**
     * truncate a string to the given number of chars
     */
    public static final String truncate(final String message, final int maxlen)
    {
        // The instanceof test is false only for null, which yields an empty string.
        if (message instanceof String) {
            if(message.length() > maxlen)
                return message.substring(0, maxlen);
            else
                return message;
        } else {
            return "";
        }
    }

    // Simple obfuscation of stored values; the encrypted form is a hex string.
    public static final String encrypt(final String pattern, final String str) {
        // The hex form always has a multiple of 16 digits because the cipher pads to 8-byte
        // blocks: "abc" yields 16.
        return Config.toHex(xorCipher(Config.encode(str), Config.encode(pattern),true));
    }
    public static final String decrypt(final String pattern, final String str) {
        // Takes the hex from encrypt; the same pattern must be given or the bytes come back wrong.
        return Config.decode(xorCipher(Config.fromHex(str), Config.encode(pattern),false));
    }


    public static final byte[] xorCipher(final byte[] input, final byte[] pattern, final boolean encrypting) {
        // pad to a multiple of 8 bytes, at least 8 bytes
        int n = (input.length + 7)/8;
        // Empty input still yields one 8-byte block.
        if(n == 0) n ++;

        final byte[] out = copyOf(input, n*8);  // pad result to blocksize
        // An empty pattern becomes a single zero byte so the modulo below never divides by zero.
        final byte[] key = ( pattern.length == 0 ) ? new byte[] { 0x00 } : pattern;
        final int keyLen = key.length;

        for(int i = 0 ; i < out.length; i ++) {
            final byte c = key[i % keyLen];
            int c2 = out[i];

            if(encrypting) {
                // Example with key byte 1 and input 65: 65 - 8 = 57, then 57 XOR -12 gives the
                // byte -51.
                c2 = c2 - (c + 7);
                c2 = c2 ^ (c - 13);
            } else {                                  // inverse operation
                // Undoes both steps in reverse order; the byte cast wraps everything mod 256, so
                // -51 XOR -12 = 57 and 57 + 8 = 65 again.
                c2 = c2 ^ (c - 13);
                c2 = c2 + (c + 7);
            }
            out[i] = (byte)c2;
        }
        if(!encrypting) {   //remove padding
            // Trailing zero bytes are dropped, which removes the padding but also any zero bytes
            // the original ended with.
            int i = out.length-1;
            while(i >= 0 && out[i] == 0) i--;
            return copyOf(out, i+1);
        }
        return out;
    }

    public static final byte[] copyOf(final byte[] src, final int n) {
        final byte[] dst = new byte[n];
        // Truncates when n is smaller than the source and zero-fills when larger.
        System.arraycopy(src, 0, dst, 0, Math.min(n, src.length));
        return dst;
    }

    public static final boolean isTrue(final String s)
    {
        boolean result = false;
        if (s != null)
        {
            // Exact "T" only, unlike getBoolean, which also accepts "1" and anything starting with
            // T.
            if (s.equals("T"))
            {
                result = true;
            }
        }
        return result;
    }

    public static final String expandPresence(final String presenceString) {
        if("AV".equals(presenceString)) {
            return "AVAILABLE";
        } else if("DI".equals(presenceString)) {
            return "DISCREET";
        } else if("NA".equals(presenceString)) {
            return "NOT_AVAILABLE";
        } else // Unknown prefixes are returned unchanged.
            return presenceString;
    }

    public static final boolean isSuccessCode(final String statusCode)
    {
        // A missing or non-numeric code defaults to 200 and so counts as success; "404" gives
        // false.
        final int i = parseIntOr(statusCode, 200);
        return i >= 200 && i < 300;
    }

    // normalize a user or group name: strip any prefix ending in ':'
    // and lowercase the name, don't strip the domain if exists
    public static final String normalizeAddress(final String name) {
        // Example: "wv:Bob@Host" becomes "bob@host"; null becomes "".
        return stripPrefix(name).toLowerCase();
    }
    /**
     * Strip the prefix from screen names (uses : as the prefix separator).
     * Everything up to and including the first occurrence of a ':' in the name is removed.
     */
    public static final String stripPrefix(final String name) {
        if (name == null)
            return "";
        final int i = name.indexOf(':');
        if (i == -1) {
            return name;
        }
        return name.substring(i + 1);
    }
    // return the part of the user/group name up to the first @ character
    // (or all of the name if no @ found)
    public static final String getUserPart(final String name) {
        if (name == null)
            return "";
        final int i = name.indexOf('@');
        if (i == -1)
            return name;
        return name.substring(0, i);
    }
    public static final boolean sameAddress(final String addr1, final String addr2) {
        final String a1 = addr1 != null ? addr1 : "";
        final String a2 = addr2 != null ? addr2 : "";
        if (a1.equals(a2))
            return true;
        // With strict matching, when one address begins with the other, only the parts before '@'
        // are compared: "bob@x" and "bob" match, while without it they do not.
        if (strictMatching) {
            if (a1.startsWith(a2) || a2.startsWith(a1))
                return Config.getUserPart(a1).equals(Config.getUserPart(a2));
        }
        return false;
    }
    public static final String getDomain(final String userName)
    {
        if (userName != null) {
            final int i = userName.indexOf('@');
            if (i != -1) {
                // Everything after the first '@': "a@b@c" gives "b@c"; no '@' or null gives "".
                return userName.substring(i + 1, userName.length());
            }
        }
        return "";
    }

    public static final String buildAddress(String destination, final boolean smsMode) {
        if (!smsMode) {
            destination = destination.toLowerCase();
        }

        final String userName = getString((short) 101);
        // Own id "me@host" and destination "Bob" outside SMS mode give "me/bob@host"; SMS mode
        // keeps the case, and with no domain the '@' part is left off.
        final String domain = getDomain(userName);  // get domain from own username, NOT from receiver

        final StringBuffer dest = new StringBuffer();
        dest.append(getUserPart(userName));
        dest.append('/');
        dest.append(destination);
        if (domain.length() != 0) {
            dest.append('@');
            dest.append(domain);
        }

        return dest.toString();
    }

    public static final boolean isSingleWord(final String msg)
    {
        // Null, empty, or containing a space gives false.
        return msg != null && msg.length() > 0 && msg.indexOf(' ') == -1;
    }

    /** Returns own alias, or the user part of the own user id if no alias is set.
      */
    public static final String getOwnAddress()
    {
        String result = null;
        if (!isEmpty(result = Config.getString((short) 8))) {
            return result;
        }
        result = Config.getUserPart(Config.getString((short) 101));
        return result;
    }

    public static final boolean isSmsMode()
    {
        // Key 7 equal to 1 means SMS mode; any other value, including an empty one read as 0, does
        // not.
        if(1 == Config.getInt((short) 7))
            return true;
        else
            return false;
    }

    public static final String readMdn() {
        String msisdn = "";
        try {
            // A missing property gives null, which is returned as is; the catch keeps a failed
            // lookup from escaping.
            msisdn = System.getProperty("MDN");
        } catch (Exception err) {
            // Ignore
        }
        // Without a number MSISDN_ALLOW is set to "allow"; with one, the number is saved under
        // FAKEMSISDN and the flag set to "block", which isMdnAllowed reads back.
        if (msisdn == null || msisdn.equals("")) {
            store.putValuesChunked("MSISDN_ALLOW", new String[] { "allow" });
        } else {
            // Store the valid MSISDN in configs:
            storeFakeMsisdn(msisdn);

            store.putValuesChunked("MSISDN_ALLOW", new String[] { "block" });
        }
        return msisdn;
    }

    public static final boolean isMdnAllowed() {
        boolean retVal = false;
        String [] rsAllow = store.getValues("MSISDN_ALLOW");
        // No record, a null or empty first entry, or "allow" all mean allowed; anything else, such
        // as "block", does not.
        if (rsAllow.length == 0 ||
            rsAllow[0] == null ||
            rsAllow[0].equals("allow") ||
            rsAllow[0].equals("")
            ) {
            retVal = true;
        }
        return retVal;
    }

    public static final void storeFakeMsisdn(final String msisdn) {
        // Null or empty numbers are not stored; otherwise the store is closed after the write.
        if (msisdn == null ||
            msisdn.equals("")) return;

        String [] item = new String[1];
        item[0] = msisdn;
        store.putValuesChunked("FAKEMSISDN", item);
        store.close();
    }

    // Functions for "Add Quick Text".
    // Quick Text Style > Add/Remove option
    public static final String[] getQuickTexts() {
        final String[] loadedQuickTexts = store.getValues("QUICKTEXT");
        store.close();
        String[] returnValue = new String[] {};
        // With nothing stored, one empty entry is returned so callers always get at least one
        // element.
        if(loadedQuickTexts.length == 0) {
            returnValue = new String [] {""};
        } else
            returnValue = loadedQuickTexts;
        return returnValue;
    }

    public static final void setQuickTexts(final String[] quicktexts) {
        store.putValuesChunked("QUICKTEXT", quicktexts);
        store.close();
    }

    public static final boolean addQuickText(final String quicktext) {
        boolean result = false;
        final int maxSize = getIntProperty("MaxQuickText", 750);
        // Accepts the text only if the size store.getValueSize reports for QUICKTEXT plus the
        // text's byte length stays within the MaxQuickText property, 750 by default.
        if((store.getValueSize("QUICKTEXT") + quicktext.getBytes().length) <= maxSize) {
            result = store.putValue("QUICKTEXT", quicktext);
            store.close();
        } else // Size bigger than maxSize. Ignore it.
            result = false;
        return result;
    }

    public static final boolean removeQuickText(final int index) {
        final String[] currentQuickTexts = store.getValues("QUICKTEXT");
        boolean success = false;

        // An out-of-range index leaves the list unchanged and returns false; either way the store
        // is closed.
        if (index >= 0 && index < currentQuickTexts.length) {
            final String [] newQuickTexts = new String [currentQuickTexts.length-1];
            for(int i = 0,j = 0; i < currentQuickTexts.length; ++i) {
                if(i != index) {
                    newQuickTexts[j] = currentQuickTexts[i];
                    j++;
                }
            }
            success = store.putValuesChunked("QUICKTEXT", newQuickTexts);
            store.close();
        } else
            store.close();

        return success;
    }

    public static final boolean hasConfigKey(final String keyName)
    {
        // Linear scan of all record keys for an exact match.
        final String[] keys = store.keys();
        boolean hasConfig = false;
        for(int i = 0; i < keys.length; i++)
        {
            if(keyName.compareTo(keys[i]) == 0)
            {
                hasConfig = true;
                break;
            }
        }
        return hasConfig;
    }

    public static final String presenceName(final int presence)
    {
        // 0 and any unknown value read as Online.
        switch(presence) {
            case 1: return "Busy";
            case 2: return "Offline";
            case 3: return "Away";
        }
        return "Online"; // Default
    }

    public static final int[] getPresenceOrder()
    {
        // Key 116 picks the presence choices using presenceName's numbers: 10 gives Online, Busy,
        // Away, Offline; 2 gives Online, Busy; 1 gives Online, Offline; anything else gives
        // Online, Busy, Offline.
        final int p = Config.getInt((short) 116);
        // Presence options in selection menu in presence dialog
        if(p == 10)
            return   new int []{0, 1, 3, 2};
        else if(p == 2)
            return   new int []{0, 1};
        else if(p == 1)
            return   new int []{0, 2};
        else                   // <-- default
            return   new int [] {0, 1, 2};
    }

    public static final String getNetworkLabel(final int index)
    {
        // Labels are the ';'-separated entries of language string 75; an index outside the
        // accepted range gives an empty string.
        final String [] networkLabels = split(LangStrings.getString(75));
        if (index > -1 && index < (networkLabels.length-1))
            return networkLabels[index];
        else
            return "";
    }
}
