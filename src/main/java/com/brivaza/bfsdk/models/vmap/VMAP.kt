/*
 * Builds one read-mostly model from a parsed VMAP XML tree. The private constructor, reached only
 * through fromXML, walks the root's children: it wraps each AdBreak element in an AdBreak and
 * passes the first extension whose type is "VolarVMAPExtension" to parseBFExtension. That method
 * fills the broadcast, site, content, geoblocking, notifier and media-list fields from child
 * elements by tag name. After parsing, getPrerolls filters the ad breaks, getNextMidroll keeps a
 * cursor across calls, and setContentQueryParams appends to contentUri.
 */
package com.brivaza.bfsdk.models.vmap

import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.adapters.DateParser
import com.brivaza.bfsdk.adapters.XML.XMLNode
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * If the root tag is not "VMAP", nothing is parsed: every field keeps its initial value and
 * localLoadTime stays null.
 */
class VMAP private constructor(input: XMLNode) {

    internal var allowIpLookup: Boolean = false
    internal var allowUntrustedGeoLocation: Boolean = false
    var broadcastId: Long = 0
        private set
    var broadcastStart: Date? = null
        private set
    var broadcastStatus: BFBroadcastEnums.Status? = null
        private set
    var contentType: String? = null
        private set
    var currentTime: Long = 0
        private set
    var customerId: Int = 0
        private set
    var duration: Double = 0.toDouble()
        private set

    var eventUrl: String? = null
        private set
    var isAudioOnly: Boolean = false
        private set
    var isDvr: Boolean = false
        private set
    var isGeoblocked: Boolean = false
        private set
    var isStreaming: Boolean = false
        private set
    var kinesisInfo: KinesisInfo? = null
        private set
    var lastUpdated: Date? = null
        private set
    var midrollTreatment: String? = null
        private set
    var networkId: String? = null
        private set
    var passthrough: String? = null
        private set
    var poster: String? = null
        private set
    var prerollTimeout: Int = 0
        private set
    var sid: String? = null
        private set
    var siteId: Int = 0
        private set
    var stateUrl: String? = null
        private set
    var temporalDelay: Double = 0.toDouble()
        private set
    /**
     * Publicly settable and never assigned by the parsing code here.
     */
    var timeOffset : Long = 0
    private var url: String? = null
    internal var usePaidGeoCoding: Boolean = false
    internal var usePaidGeoLocation: Boolean = false
    var uuid: String? = null
        private set
    /**
     * Keeps this placeholder text unless a Request element carries an ip attribute.
     */
    var ipAddres: String = "Null ipadress"
        private set
    var contentUri: String = ""
        private set
    var googleMapsApiKey: String = "null maps Key"
        private set
    var siteName : String = ""
        private set
    var broadcastTitle : String = ""
        private set


    /**
     * Replaced as a whole each time a Splashes element is parsed; getSplashes hands out this same
     * list instance typed as List.
     */
    private var splashes : ArrayList<String> = ArrayList()
    internal var previewSets : ArrayList<PreviewSet> = ArrayList<PreviewSet>()

    internal var trackingEvents : ArrayList<TrackingEvent> = ArrayList()

    /**
     * Zero-based position, among midrolls only, of the last midroll returned by getNextMidroll; -1
     * means none has been returned yet.
     */
    private var lastMidrollIndex = -1
    internal var adBreaks : ArrayList<AdBreak> = ArrayList()

    /**
     * Parse time in whole seconds since the epoch, or null when the root was not a VMAP element.
     */
    var localLoadTime: Long? = null


    init {
        if (input.tagName == "VMAP") {
            contentUri = ""
            this.adBreaks = ArrayList()

            for (node in input.children) {
                if (node.tagName == "Extensions") {
                    for (extension in node.children) {
                        // The break means only the first matching extension in each Extensions
                        // element is parsed; extensions of other types are skipped.
                        if (extension.attributes["type"] == "VolarVMAPExtension") {
                            this.parseBFExtension(extension!!)
                            break
                        }
                    }
                } else if (node.tagName == "AdBreak") {
                    // AdBreak elements stay in document order, which getPrerolls and
                    // getNextMidroll depend on.
                    adBreaks.add(AdBreak(node!!))
                }
            }
            // Long division truncates the milliseconds, so 12999 ms becomes 12 s.
            this.localLoadTime = ((Calendar.getInstance().getTimeInMillis())/1000)
        }


    }

    fun getSplashes(): List<String> {
        return splashes
    }

    fun getPreviewSets(): List<PreviewSet> {
        return previewSets
    }

    fun getTrackingEvents(): List<TrackingEvent> {
        return trackingEvents
    }

    fun allowIpLookup(): Boolean {
        return allowIpLookup
    }

    fun allowUntrustedGeoLocation(): Boolean {
        return allowUntrustedGeoLocation
    }

    fun usePaidGeoCoding(): Boolean {
        return usePaidGeoCoding
    }

    fun usePaidGeoLocation(): Boolean {
        return usePaidGeoLocation
    }

    /**
     * contentType stays null when Content has no type attribute, so this and isContentLive both
     * return false then.
     */
    fun isContentUnavailable(): Boolean
    {
        return this.contentType == "unavailable"
    }

    fun isContentLive(): Boolean
    {
        return this.contentType == "live"
    }

    /**
     * Builds a new list on every call, in adBreaks order, so changes to it do not touch adBreaks.
     */
    fun getPrerolls(): List<AdBreak> {
        var prerolls = ArrayList<AdBreak>()
        for (i in 0 until adBreaks.size) {
            if (adBreaks[i].isPreroll()) {
                prerolls.add(adBreaks[i])
            }
        }
        return prerolls
    }

    /**
     * Counts midrolls in order and returns the first one past lastMidrollIndex, moving the cursor.
     * With three midrolls, calls return them as index 0, 1 and 2 in turn.
     */
    fun getNextMidroll(): AdBreak? {
        if (this.adBreaks.size == 0) {
            return null
        }

        var index = -1
        var firstMidroll: AdBreak? = null

        for (i in 0 until this.adBreaks.size) {
            if (this.adBreaks[i].isMidroll()) {
                index += 1
                if (index > this.lastMidrollIndex) {
                    this.lastMidrollIndex = index
                    return this.adBreaks[i]
                }
                // Remembered so there is something to return once every midroll has already been
                // handed out.
                if (index == 0) {
                    firstMidroll = this.adBreaks[i]
                }
            }
        }

        // The cursor is not reset here, so after the last midroll every later call returns the
        // first midroll again; this is null when there are no midrolls.
        return firstMidroll
    }

    /**
     * Handles each child element by tag name and ignores unknown tags. A repeated tag overwrites
     * earlier scalar values, and list tags rebuild their list from scratch.
     */
    private fun parseBFExtension(extension: XMLNode) {

        for (node in extension.children) {
            val nodeAttributes = node.attributes
            when (node.tagName) {
                "Request" -> {
                    val ip = nodeAttributes["ip"]
                    if (ip != null) {
                        this.ipAddres = ip
                    } else {
                        BFLog.error("VMAP", "No Ip added to Vmap")
                    }
                }
                "MiscInfo" -> {
                    this.sid = nodeAttributes["sid"]
                    // Uses the same date pattern that the Broadcast date parsing below uses.
                    this.lastUpdated = DateParser.parse(nodeAttributes["lastUpdated"], "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZZZ")
                    // currentTime is required: if it is missing, the !! throws
                    // NullPointerException, and toLong throws NumberFormatException on non-numeric
                    // text.
                    this.currentTime = nodeAttributes["currentTime"]!!.toLong()
                    // A missing prerollTimeout becomes 0, but a present non-numeric value still
                    // throws NumberFormatException.
                    this.prerollTimeout = nodeAttributes["prerollTimeout"]?.toInt() ?: 0
                    this.midrollTreatment = nodeAttributes["midrollTreatment"]
                    this.uuid = nodeAttributes["uuid"]
                }

                "NetworkID" -> this.networkId = node.text
                "Customer" -> {
                    val id = nodeAttributes["id"]
                    if (id != null) {
                        // A present but non-numeric id throws NumberFormatException and stops
                        // parsing.
                        this.customerId = id.toInt()
                    }
                }
                "Site" -> {
                    val id = nodeAttributes["id"]
                    if (id != null) {
                        this.siteId = id.toInt()
                    }

                    val siteName = nodeAttributes["name"]
                    if (siteName != null) {
                        this.siteName = siteName
                    }
                }
                "Broadcast" -> {

                    val id = nodeAttributes["id"]
                    if (id != null) {
                        this.broadcastId = id.toLong()
                    }

                    val title = nodeAttributes["title"]
                    if (title != null) {
                        this.broadcastTitle = title
                    }

                    val date = nodeAttributes["date"]
                    if (date != null)
                    {
                        // formatter.parse throws ParseException when the text does not match this
                        // pattern.
                        val formatter: SimpleDateFormat = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZZZ", Locale.US)
                        formatter.timeZone = TimeZone.getTimeZone("UTC")
                        this.broadcastStart = formatter.parse(date)
                    }

                    val status = nodeAttributes["status"]
                    if (status != null)
                    {
                        // valueOf needs the exact, case-sensitive name of an enum constant; any
                        // other text throws IllegalArgumentException.
                        this.broadcastStatus = BFBroadcastEnums.Status.valueOf(status)
                    }
                }

                "Notifiers" -> {
                    // Each File child overwrites both URLs, so with several File children the last
                    // one wins, and an attribute missing from it sets that URL to null.
                    for (notifierNode in node.children) {
                        if (notifierNode.tagName == "File") {
                            this.stateUrl = notifierNode.attributes["stateUrl"]
                            this.eventUrl = notifierNode.attributes["eventUrl"]
                        }
                    }
                }
                "Stats" -> {

                    this.kinesisInfo = node.let { KinesisInfo.fromXML(it!!) }
                }
                "TrackingEvents" -> {
                    // Each child needs text, or the !! below throws; event and js may be null.
                    this.trackingEvents = ArrayList()
                    for (eventElem in node.children) {
                        val event = eventElem.attributes["event"]
                        val js = eventElem.attributes["js"]
                        val value = eventElem.text
                        this.trackingEvents.add(TrackingEvent(event, js, value!!))
                    }
                }
                "Content" -> {
                    val contentText = node.text
                    // Content must have text, or the !! throws. Empty text is only logged, and
                    // parsing carries on.
                    this.contentUri = contentText!!

                    if(this.contentUri.isEmpty()){
                        BFLog.error("VMAP", "Content Uri empty")
                    }

                    val isGeoblocked = nodeAttributes["geoblocked"]
                    val usePaidGeoLocation = nodeAttributes["usePaidGeoLocation"]
                    val usePaidGeoCoding = nodeAttributes["usePaidGeoCoding"]
                    val allowUntrustedGeoLocation = nodeAttributes["allowUntrustedGeoLocation"]
                    val allowIpLookup = nodeAttributes["allowIpLookup"]

                    // The four geo flags and the maps key are set only when geoblocked is exactly
                    // "true"; otherwise they keep their earlier values. These checks are
                    // case-sensitive, while the Boolean.valueOf calls below ignore case, so "TRUE"
                    // turns on dvr but does not mark the content geoblocked.
                    if (isGeoblocked != null && isGeoblocked == "true")
                    {
                        this.isGeoblocked = true
                        this.usePaidGeoLocation =  usePaidGeoLocation == "true"
                        this.usePaidGeoCoding = usePaidGeoCoding == "true"
                        this.allowIpLookup = allowIpLookup == "true"
                        this.allowUntrustedGeoLocation = allowUntrustedGeoLocation == "true"
                        val mapsKey = nodeAttributes["googleMapsApiKey"]
                        if (mapsKey != null)
                        {
                            this.googleMapsApiKey = mapsKey
                        } else
                        {
                            BFLog.error("VMAP", "No maps Key provided in VMAP!")
                        }
                    } else
                    {
                        this.isGeoblocked = false
                    }


                    val duration = nodeAttributes["duration"]
                    if (duration != null) {
                        // A value the duration pattern does not match gives 0.0 rather than an
                        // error.
                        this.duration = this.parseDuration(duration)
                    }

                    val isDvr = nodeAttributes["dvr"]
                    if (isDvr != null) {
                        this.isDvr = java.lang.Boolean.valueOf(isDvr)
                    }

                    val temporalDelay = nodeAttributes["temporalDelay"]
                    if (temporalDelay != null) {
                        // Double.valueOf throws NumberFormatException on non-numeric text.
                        this.temporalDelay = java.lang.Double.valueOf(temporalDelay)
                    }

                    val isStreaming = nodeAttributes["streaming"]
                    if (isStreaming != null) {
                        this.isStreaming = java.lang.Boolean.valueOf(isStreaming)
                    }

                    val isAudioOnly = nodeAttributes["audioOnly"]
                    if (isAudioOnly != null) {
                        this.isAudioOnly = java.lang.Boolean.valueOf(isAudioOnly)
                    }

                    val contentType = nodeAttributes["type"]
                    if (contentType != null) {
                        this.contentType = contentType
                    }

                }
                "Passthrough" -> {
                    this.passthrough = nodeAttributes["url"]
                }

                "Poster" -> {
                    this.poster = node.text
                }
                "Splashes" -> {
                    this.splashes = ArrayList()
                    for (i in 0 until node.children.count()) {
                        this.splashes.add(node.children[i].text)
                    }
                }
                "PreviewSets" -> {

                    // Each child's text becomes one PreviewSet, in document order.
                    this.previewSets = ArrayList()
                    for (i in 0 until node.children.count()) {
                        val url = node.children[i].text
                        val set = PreviewSet(url)
                        this.previewSets.add(set)
                    }
                }

                "Analytics" -> {
                    // ignored on client side
                }
            }
        }
    }

    /**
     * Example: "01:02:03.5" matches with hours "01", minutes "02", seconds "03" and fraction "5",
     * giving 3600 + 120 + 3 + 0.5 = 3723.5.
     */
    private fun parseDuration(duration: String) : Double {
        val matcher = _durationRegex.matcher(duration)
        if (!matcher.matches()) {
            return 0.0
        }

        val hours = Integer.parseInt(matcher.group(2) ?: "0")
        val minutes = Integer.parseInt(matcher.group(4) ?: "0")
        val seconds = Integer.parseInt(matcher.group(5) ?: "0")
        // The fraction is right-padded or cut to three digits, so "5" becomes 500 ms, "1234"
        // becomes 123 ms, and an absent fraction becomes 0.
        val milliSeconds = Integer.parseInt((matcher.group(7) ?: "").padEnd(3, '0').take(3))

        return hours.toDouble() * 60.0 * 60.0 + minutes.toDouble() * 60.0 + seconds + milliSeconds.toDouble() / 1000.0
    }

    fun setContentQueryParams(queryParams: String)
    {
        // Uses "&" when contentUri already holds a "?" after its first character, so "a.m3u8?x=1"
        // with "y=2" becomes "a.m3u8?x=1&y=2". Each call appends again, so repeated calls add up.
        contentUri = contentUri + (if (contentUri.indexOf("?") > 0) "&" + queryParams else "?" + queryParams)
    }

    fun setURL(url: String?)
    {
        this.url = url
    }

    companion object {

        /**
         * Groups 2 and 4 are optional two-digit fields, 5 holds the required last two digits, and
         * 7 holds the fraction. The unescaped "." before the fraction matches any character.
         */
        private val _durationRegex = Pattern.compile("((\\d{2}):)?((\\d{2}):)?(\\d{2})(.(\\d*))?")

        /**
         * The only way to create a VMAP, since the constructor is private.
         */
        fun fromXML(input: XMLNode): VMAP {
            return VMAP(input)
        }
    }
}
