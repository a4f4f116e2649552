package com.brivaza.bfsdk

import android.content.Context
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.brivaza.bfsdk.models.appconfig.SerializableContentData
import com.brivaza.bfsdk.viewmodels.content.ContentViewModelKey
import java.util.Date
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A utility object for managing persistent storage in the app.
 */
object BFCache {
    const val TAG = "BFCache"
    /**
     * Name of the shared preferences file that holds every value in this object. Changing it
     * leaves all saved data behind.
     */
    const val PREF_KEY = "BlueFramePref"

    /**
     * Retrieves the device's GUID from storage or generates a new one if not found.
     *
     * @param context The context used to access shared preferences.
     * @return The device's GUID.
     */
    fun getGUID(context: Context): String {
        // The GUID is generated once and persisted. Later calls return the stored value, and reset
        // does not remove it.
        var deviceGUID = loadData<String>(context, DataKey.GUID)
        deviceGUID?.let {
            BFLog.debug("BFCache", "Fetched GUID: $it")
            return it
        }

        deviceGUID = UUID.randomUUID().toString()

        deviceGUID?.let {
            saveData(context, DataKey.GUID, it)
        }

        BFLog.debug("BFCache", "Fetched GUID: $deviceGUID")
        return deviceGUID
    }

    /**
     * Retrieves the list of permissions that were requested by the app.
     *
     * @param context The context used to access shared preferences.
     * @return The requested permissions, or an empty list if none were saved.
     */
    fun fetchRequestedPermissions(context: Context): ArrayList<String> {
        val permissions = loadData<ArrayList<String>>(context, DataKey.PermissionsRequested)

        return permissions ?: arrayListOf()
    }

    /**
     * Adds the permissions that got requested from the app to the stored ones
     *
     * @param context The context used to access shared pref.
     * @param permission The requested permissions to add
     */
    fun saveRequestedPermissions(context: Context, permission: ArrayList<String>) {
        val storedPermissions = fetchRequestedPermissions(context)
        // union keeps the stored order, appends only new entries and drops duplicates. The
        // resulting Set is written as a JSON array, which the fetch above reads back as an
        // ArrayList.
        val unionSet = storedPermissions.union(permission)

        saveData(context, DataKey.PermissionsRequested, unionSet)
    }

    /**
     * Retrieves an list of Favored site data ids from storage.
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain save site ids for
     */
    fun fetchFavoredSites(context: Context, domain: String): ArrayList<Long> {
        val favoredSites = loadData<ArrayList<Long>>(context, DataKey.FavoredSites(domain))

        return favoredSites ?: arrayListOf()
    }

    /**
     * Saves an array of Favored site data ids to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain save site ids for
     * @param favoriteSiteIds List of serial lookup keys Long
     */
    fun saveFavoredSites(context: Context, favoriteSiteIds: ArrayList<Long>, domain: String) {
        saveData(context, DataKey.FavoredSites(domain), favoriteSiteIds)
    }

    /**
     * Saves a Favored site data id to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param siteID serial lookup key for site data
     * @param domain The domain save site ids for
     */
    fun saveFavoredSite(context: Context, siteID: Long, domain: String) {
        val favoritedSites = fetchFavoredSites(context, domain)
        // No duplicate check is made, so saving the same ID twice stores it twice.
        favoritedSites.add(siteID)
        saveFavoredSites(context, favoritedSites, domain)
    }

    fun removeFavoredSite(context: Context, siteID: Long, domain: String) {
        val favoritedSites = fetchFavoredSites(context, domain)
        // removeAll drops every occurrence of the ID, including duplicates.
        favoritedSites.removeAll { it == siteID }
        saveFavoredSites(context, favoritedSites, domain)
    }

    fun removeAllFavoredSites(context: Context, domain: String) {
        removeData(context, DataKey.FavoredSites(domain))
    }

    /**
     * Retrieves an instance of the SerializableContentData from storage.
     *
     * @param context The context used to access shared preferences.
     * @param key The viewmodel key of the past data
     * @return The SerializableContentData instance.
     */
    fun fetchSerializableContentData(context: Context, key: ContentViewModelKey): SerializableContentData? {
        // The stored key comes from the JSON form of the viewmodel key. It matches the save below
        // only if both keys serialize to the same string.
        return loadData(context, DataKey.SerializableContentData(key.toJsonString()))
    }

    /**
     * Saves an instance of the SerializableContentData to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param data The SerializableContentData to save
     */
    fun saveSerializableContentData(
        context: Context,
        data: SerializableContentData,
    ) {
        saveData(
            context,
            DataKey.SerializableContentData(data.key.toJsonString()),
            data,
        )
    }

    /**
     * Retrieves the list of notification topics from storage.
     *
     * @param context The context used to access shared preferences.
     */
    fun fetchNotificationTopics(context: Context): ArrayList<String> {
        val topics = loadData<ArrayList<String>>(context, DataKey.Notifications)

        return topics ?: arrayListOf()
    }

    /**
     * Saves the list of notification topics to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param topics List of string
     */
    fun saveNotificationTopics(context: Context, topics: ArrayList<String>) {
        saveData(context, DataKey.Notifications, topics)
    }

    /**
     * Retrieves the AppAuthTokenUser from storage, or null if none is saved or it has expired
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain of user token and user data
     */
    fun fetchLoggedInAppAuthTokenUser(context: Context, domain: String): AppAuthTokenUser? {
        // An expired user is reported as null but stays in storage until removed.
        return loadData<AppAuthTokenUser>(context, DataKey.AppAuthTokenUser(domain))?.let { user: AppAuthTokenUser ->
            if (user.isExpired()) {
                null
            } else user
        }
    }

    /**
     * Saves an instance of the AppAuthTokenUser to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param user The domain AppAuthTokenUser of domain
     */
    fun saveLoggedInAppAuthTokenUser(context: Context, user: AppAuthTokenUser, domain: String) {
        saveData(context, DataKey.AppAuthTokenUser(domain), user)
    }

    /**
     * Removes the user data/token from this device
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain of user data
     */
    fun removeLoggedInAppAuthTokenUser(context: Context, domain: String) {
        removeData(context, DataKey.AppAuthTokenUser(domain))
    }

    /**
     * Retrieves the saved seek position of a broadcast from storage.
     *
     * @param context The context used to access shared preferences.
     * @param forBroadcastID The id of the past data
     * @param domain The domain of broadcast seek position data
     * @return The seek position, or 0 if none is saved.
     */
    fun fetchBroadcastSeekPosition(context: Context, forBroadcastID: Long, domain: String): Long {
        // The result is 0 when no entry exists for this broadcast.
        return fetchBroadcastSeekData(context, domain).firstOrNull { it.broadcastID == forBroadcastID }?.seekPosition ?: 0
    }

    /**
     * Retrieves the list of Broadcast Seek Data from storage.
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain of broadcast seek position data
     * @return The saved broadcast seek data.
     */
    fun fetchBroadcastSeekData(context: Context, domain: String): ArrayList<BroadcastSeekData> {
        val seekData = loadData<ArrayList<BroadcastSeekData>>(context, DataKey.BroadcastSeekPositions(domain))

        return seekData ?: arrayListOf()
    }

    /**
     * Saves an instance of the broadcast seek data to the app storage
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain of broadcast seek position data
     * @param seekPosition seek position to save
     * @param broadcastID Id of past broadcast to save seek position for
     */
    fun saveBroadcastSeekPosition(context: Context, seekPosition: Long, broadcastID: Long, domain: String) {
        val seekData = BroadcastSeekData().apply {
            this.broadcastID = broadcastID
            this.savedDate = Date().time
            this.seekPosition = seekPosition
        }

        // Removing any earlier entry for this broadcast leaves at most one entry per broadcast ID.
        val recent = ArrayList(
            fetchBroadcastSeekData(context, domain)
                .filter { it.broadcastID != broadcastID }
        )

        // Entries are appended, so the first one is the least recently saved. Re-saving an ID
        // drops its old entry above and appends it again, which makes it the newest. With 10
        // entries for other IDs, the first is dropped and the new one added, keeping the list at
        // 10.
        if (recent.size >= 10)
            recent.remove(recent.first())

        recent.add(seekData)
        saveData(context, DataKey.BroadcastSeekPositions(domain), recent)
    }

    /**
     * Removes the broadcast seek data from this device
     *
     * @param context The context used to access shared preferences.
     * @param domain The domain of broadcast seek position data
     */
    fun removeBroadcastSeekData(context: Context, domain: String) {
        removeData(context, DataKey.BroadcastSeekPositions(domain))
    }

    /**
     * Fetches whether the user was warned about Google Play Services from the app's shared preferences.
     *
     * @param context The application context.
     * @return Whether the user was warned about google not being included on the device.
     */
    fun fetchUserWarnedAboutGooglePlayServices(context: Context): Boolean {
        // An unsaved flag reads as false.
        return loadData<Boolean>(context, DataKey.GooglePlayServices) ?: false
    }

    /**
     * Saves whether the user was warned about Google Play Services to the app's shared preferences.
     *
     * @param context The application context.
     * @param value Whether the user was warned
     */
    fun saveUserWarnedAboutGoogleServices(context: Context, value: Boolean) {
        saveData(context, DataKey.GooglePlayServices, value)
    }

    /**
     * Fetches the date the network was last played for the given site ID from the app's shared preferences.
     *
     * @param context The application context.
     * @param siteId The network id to use to lookup the last played date.
     * @return The last played date, or the epoch if none is saved for the site.
     */
    fun fetchWhenLastNetworkIDWasPlayedForSiteID(context: Context, siteId: Int): Date {
        // Only one site and date pair is stored. Saving for another site replaces it, so asking
        // about any site but the last saved one gives the epoch.
        val data = loadData<LastPlayedNetworkIDData>(context, DataKey.LastPlayedNetworkID)

        return if (data != null) {
            if (siteId == data.siteID) {
                Date(data.date)
            } else {
                Date(0)
            }
        } else {
            Date(0)
        }
    }

    /**
     * Saves the  site data for the given site ID to the app's shared preferences.
     *
     * @param context The application context.
     * @param siteId The network id to use to lookup the last played date.
     * @param date The date that the network was played.
     */
    fun saveWhenLastNetworkIDWasPlayedForSiteID(context: Context, siteId: Int, date: Date) {
        // The date is kept as epoch milliseconds.
        saveData(
            context,
            DataKey.LastPlayedNetworkID,
            LastPlayedNetworkIDData(siteId, date.time),
        )
    }

    /**
     * Fetches the last pre roll play date from the app's shared preferences.
     *
     * @param context The application context.
     * @return Last pre roll play date, or the epoch if none is saved
     */
    fun fetchLastPreRollPlayTime(context: Context): Date {
        val playedOn = loadData<Long>(context, DataKey.LastPreRollPlayTime)
        return playedOn?.let {
            Date(it)
        } ?: Date(0)
    }

    /**
     * Saves the last pre roll play date to the app's shared preferences.
     *
     * @param context The application context.
     * @param date the last pre roll play date
     */
    fun saveLastPreRollPlayTimer(context: Context, date: Date) {
        // Stored as a Long of epoch milliseconds, so it goes through the native preference path.
        saveData(context, DataKey.LastPreRollPlayTime, date.time)
    }

    /**
     * Saves the serialized data that the user has opted into high frame rate indicator to the app's shared preferences.
     *
     * @param context The application context.
     * @param optIn Whether the user has opted into high frame rate video or not
     */
    fun saveUserHasOptIntoHighFrameRate(context: Context, optIn: Boolean) {
        saveData(context, DataKey.OptIntoHighFrameRate, optIn)
    }

    /**
     * Fetches whether the user has opted into high frame rate video from the app's shared preferences.
     *
     * @param context The application context.
     * @return Whether the user has opted into high frame rate video.
     */
    fun fetchUserHasOptIntoHighFrameRate(context: Context): Boolean {
        return loadData<Boolean>(context, DataKey.OptIntoHighFrameRate) ?: false
    }

    sealed class DataKey {
        object GUID : DataKey()
        object LastPlayedNetworkID : DataKey()
        object LastPreRollPlayTime : DataKey()
        object GooglePlayServices : DataKey()
        object OptIntoHighFrameRate : DataKey()
        object PermissionsRequested : DataKey()
        data class FavoredSites(val domain: String) : DataKey()
        object Notifications : DataKey()
        data class AppAuthTokenUser(val domain: String) : DataKey()
        data class AppReviewProcessCount(val domain: String) : DataKey()
        data class AppReviewLastVersionPrompted(val domain: String) : DataKey()
        data class SerializableContentData(val contentViewModelKey: String) : DataKey()
        data class BroadcastSeekPositions(val domain: String) : DataKey()

        /**
         * These strings are the stored preference keys. Renaming one makes data saved under the
         * old name unreachable. Domain-suffixed keys keep each domain's data separate, e.g.
         * "favoriteSites-a" and "favoriteSites-b".
         */
        fun fullKey(): String {
            return when (this) {
                is FavoredSites -> "favoriteSites-$domain"
                is AppAuthTokenUser -> "appAuthTokenUser-$domain"
                is BroadcastSeekPositions -> "broadcastSeekPositions-$domain"
                is Notifications -> "notifications"
                is AppReviewProcessCount -> "appReviewProcessCount-$domain"
                is AppReviewLastVersionPrompted -> "appReviewLastVersionPrompted-$domain"
                is PermissionsRequested -> "PermissionsRequested"
                is GooglePlayServices -> "googlePlayServices"
                is GUID -> "DEVICE_GUID"
                is LastPlayedNetworkID -> "LastPlayedNetworkID"
                is LastPreRollPlayTime -> "LastPreRollPlayTime"
                is SerializableContentData -> "SerializableContentData-$contentViewModelKey"
                is OptIntoHighFrameRate -> "OptIntoHighFrameRate"
            }
        }
    }

    private inline fun <reified T> saveData(context: Context, forKey: DataKey, with: T) {
        // T is reified, so the declared type at the call site picks the storage format. The five
        // primitive types are stored as native preference values and everything else as a JSON
        // string. A key must be loaded with the same type it was saved with, or the read yields
        // null.
        when (T::class) {
            Boolean::class,
            Int::class,
            Long::class,
            String::class,
            Float::class,
            -> saveSimpleData(context, forKey, with)

            else -> saveGSONData(context, forKey, with)
        }
    }

    private inline fun <reified T> saveSimpleData(context: Context, forKey: DataKey, with: T) {
        val sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            when (T::class) {
                Int::class -> putInt(forKey.fullKey(), with as Int)
                Long::class -> putLong(forKey.fullKey(), with as Long)
                String::class -> putString(forKey.fullKey(), with as String)
                Float::class -> putFloat(forKey.fullKey(), with as Float)
                Boolean::class -> putBoolean(forKey.fullKey(), with as Boolean)
                else -> TODO("Could not save simple Data")
            }
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following load in this process sees the new value.
            apply()
        }
    }

    private inline fun <reified T> saveGSONData(context: Context, forKey: DataKey, with: T) {
        val sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)

        val jsonData = Json.encodeToString(with)
        with(sharedPref.edit()) {
            putString(forKey.fullKey(), jsonData)
            apply()
        }
    }

    private inline fun <reified T> loadData(context: Context, forKey: DataKey): T? {
        return when (T::class) {
            Boolean::class,
            Int::class,
            Long::class,
            String::class,
            Float::class,
            -> loadSimpleData(context, forKey)

            else -> loadGSONData(context, forKey)
        }
    }

    private inline fun <reified T> loadSimpleData(context: Context, forKey: DataKey): T? {
        val sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        // Without this check a missing key would read as the defaults below (-1, false), which
        // cannot be told apart from a stored value.
        if (!sharedPref.contains(forKey.fullKey())) return null

        // If the key holds a value of another type, for example an Int read as Long, the getter
        // throws. The catch turns that into null.
        val data = try {
            when (T::class) {
                Int::class -> sharedPref.getInt(forKey.fullKey(), -1)
                Long::class -> sharedPref.getLong(forKey.fullKey(), -1)
                String::class -> sharedPref.getString(forKey.fullKey(), null)
                Float::class -> sharedPref.getFloat(forKey.fullKey(), -1.0f)
                Boolean::class -> sharedPref.getBoolean(forKey.fullKey(), false)
                else -> null
            }
        } catch (e: Exception) { null }

        return data as? T
    }

    private inline fun <reified T> loadGSONData(context: Context, forKey: DataKey): T? {
        val sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)

        val jsonData = sharedPref.getString(forKey.fullKey(), "")
        // Both a missing key and an empty string are treated as no data.
        if (jsonData.isNullOrEmpty()) return null

        // Corrupt JSON, or JSON that no longer matches the class, reads as absent instead of
        // throwing. Default Json settings reject unknown keys, so a field removed from a stored
        // class makes the old value read as null.
        return try {
            Json.decodeFromString(jsonData)
        } catch (e: Exception) {
            null
        }
    }

    private fun removeData(context: Context, forKey: DataKey) {
        val sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            remove(forKey.fullKey())
            apply()
        }
    }

    /**
     * This clears the domain's user, favorites and seek data plus some device-wide keys. The GUID,
     * notification topics, content data, the Google Play warning and the high frame rate opt-in
     * are kept.
     */
    fun reset(context: Context, domain: String) {
        removeLoggedInAppAuthTokenUser(context, domain)
        removeAllFavoredSites(context, domain)
        removeBroadcastSeekData(context, domain)
        removeAllFavoredSites(context, domain)
        removeData(context, DataKey.LastPreRollPlayTime)
        removeData(context, DataKey.LastPlayedNetworkID)
        removeData(context, DataKey.PermissionsRequested)
    }

    /**
     * Default values let an instance be built empty and filled in, as in
     * saveBroadcastSeekPosition.
     */
    @Serializable
    class BroadcastSeekData {
        var broadcastID: Long = 0L
        var seekPosition: Long = 0L
        var savedDate: Long? = null
    }

    @Serializable
    data class LastPlayedNetworkIDData(
        val siteID: Int,
        val date: Long,
    )
}
