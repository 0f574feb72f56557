package landscape

/** The landscape's weather effects. Their settings are stored; no art draws them. */
class WeatherPart {
    val settings = Settings()

    class Settings {
        val lighting = Lighting()
    }

    /** The light shafts keep their autumn flag, opacity, range and intensity. */
    class Lighting {
        var isAutumn = false
        var opacity = 1f
        private var range = 0f
        private var intensity = 0f

        fun setRange(r: Float) {
            range = r
        }

        fun setIntensity(i: Float) {
            intensity = i
        }
    }
}
