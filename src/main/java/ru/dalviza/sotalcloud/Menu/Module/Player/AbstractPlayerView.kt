package ru.dalviza.sotalcloud.Menu.Module.Player

import android.view.View

/**
 * Playback surface behind a View. Callers drive it with load, play, pause and stop, and learn the
 * results only through the listener given to setListener.
 */
abstract class AbstractPlayerView {
    enum class State {
        IDLE, // ничего не делаем
        PREPARING, // подготовка к вопроизведению (прогрузка плагинов, подготовка элементов плеера и тп)
        BUFFERING, // плеер подключен к серверу но еще не отдал первые фреймы (это может происходить постоянно)
        PAUSING, // на паузе
        PLAYING, // воспроизведение
        FINISHED // закончено воспроизведение
    }

    enum class AdEvent {
        AD_EVENT_STARTED, // начата реклама
        AD_EVENT_CAN_SKEEP, // можно пропустить рекламу
        AD_EVENT_STOPPED, // рекламу закончилась
    }

    abstract val view: View

    /**
     * задает плееру объект-слушателя событий
     * @param listener слушатель
     */
    internal abstract fun setListener(listener: AbstractPlayerViewListener)

    /**
     * Абстрактный слушатель событий плеера
     */
    interface AbstractPlayerViewListener {
        /**
         * метод, вызывается при изменении состояния плеера
         * @param state - новое состояние плеера
         */
        fun onStateChanged(state: State)

        /**
         * метод, вызывается при возникновении ошибки при попытки воспроизведения видео
         * @param error - ошибка
         */
        fun onError(error: Throwable)

        /**
         * метод, вызывается для отрисовки таймлайна
         * @param currentProgress - текущее значение плеера
         * @param maxProgress - максимальное значение плеера (для случая, когда сменилиось время в фильме)
         */
        fun onTime(currentProgress: Long, maxProgress: Long)

        /**
         * метод, вызывается при событии рекламы
         */
        fun onAdEvent(events: AdEvent)
    }

    /**
     * метод, вызывается для старта воспроизведения или продолжения воспроизведения после паузы
     */
    internal abstract fun play()

    /**
     * метод, вызывается для паузы воспроизведения, если оно проигрывается
     */
    internal abstract fun pause()

    /**
     * начало работы с плеером. Задает URL воспроизведения
     * @param url - ссылка на ресурс для плеера
     */
    internal abstract fun load(url: String, contentTitle: String)

    /**
     * прервть воспроизведение и очистить ресурсы
     */
    internal abstract fun stop()

    abstract var position: Long
    abstract val duration: Long

    abstract val isPlayingVideo: Boolean
    abstract val isLive: Boolean

    abstract fun rewind()
    abstract fun fastForward()
    abstract fun skipForward()
    abstract fun skipBack()

    /**
     * попытка пропустить рекламу
     */
    abstract fun tryToStopAd()

    abstract val videoQualities: List<String>
    /**
     * Position of the chosen entry in videoQualities. The same pairing holds for audioLanguages
     * and captions below.
     */
    abstract var currentVideoQuality: Int

    abstract val audioLanguages: List<AudioLanguage>
    abstract var currentAudioLanguage: Int

    abstract val captions: List<String>
    abstract var currentCaptions: Int

    /**
     * Hooks for the hosting module's lifecycle. They are separate from play, pause and stop, which
     * control playback itself.
     */
    abstract fun onModuleResume()

    abstract fun onModulePause()

    abstract fun onModuleStop()
}
