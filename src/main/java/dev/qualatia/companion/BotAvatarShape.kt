/*
 * Avatar outline shapes, each with a lowercase raw key and a Chinese display label.
 */
package dev.qualatia.companion

enum class BotAvatarShape(val rawValue: String, val label: String) {
    Circle("circle", "圆形"),
    Cloud("cloud", "云朵"),
    Squircle("squircle", "超椭圆"),
    Sparkle("sparkle", "星芒"),
    Clover("clover", "四叶草"),
    Heart("heart", "爱心"),
    Pebble("pebble", "鹅卵石"),
    Droplet("droplet", "水滴"),
    Capsule("capsule", "胶囊"),
    Triangle("triangle", "三角形"),
    Pentagon("pentagon", "五边形"),
    Star("star", "星章"),
    Hexagon("hexagon", "六边形");

    companion object {
        /**
         * Trims the input and ignores case, so "CLOUD" gives Cloud; null or unmatched text returns
         * null.
         */
        fun fromRaw(raw: String?): BotAvatarShape? =
            values().firstOrNull { it.rawValue.equals(raw?.trim(), ignoreCase = true) }
    }
}
