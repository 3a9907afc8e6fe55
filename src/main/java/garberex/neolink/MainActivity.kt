/*
 * Sets up the native side of the Flutter app whenever an engine is configured. It first
 * initialises NewPipe and the Dolby flag, then builds the player channel and extractor channel on
 * the engine's binary messenger, along with a device method and event channel pair. The device
 * event stream starts a ConnectManager scan when Dart listens and stops it when Dart cancels,
 * while selectRoute calls go to the same manager. cleanUpFlutterEngine tears down each piece and
 * drops every reference before the engine itself is cleaned up.
 */
package garberex.neolink

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The start: wires the player, extractor and device channels onto the Flutter engine.
 */
class MainActivity : FlutterActivity() {

    companion object {
        const val CONNECT_CHANNEL_NAME = "neo_music/connect"
        const val CONNECT_EVENTS_NAME = "neo_music/connect_events"
    }

    private var playerChannel: PlayerChannel? = null
    private var extractorChannel: ExtractorChannel? = null
    private var connectManager: ConnectManager? = null
    private var connectChannel: MethodChannel? = null
    private var connectEvents: EventChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Opens the latch that NewPipeInit.waitUntilReady waits on, before the extractor channel
        // exists to receive calls.
        NewPipeInit.init()
        DolbyAtmosManager.init(this)

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        playerChannel = PlayerChannel(
            this,
            MethodChannel(messenger, PlayerChannel.METHOD_CHANNEL_NAME),
            EventChannel(messenger, PlayerChannel.EVENT_CHANNEL_NAME),
            messenger
        )
        extractorChannel = ExtractorChannel(MethodChannel(messenger, ExtractorChannel.CHANNEL_NAME))

        val connect = ConnectManager(this)
        connectManager = connect
        connectEvents = EventChannel(messenger, CONNECT_EVENTS_NAME).apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // A null sink starts no scan, so no route events are produced.
                    if (events != null) connect.startScanning(events)
                }
                override fun onCancel(arguments: Any?) = connect.stopScanning()
            })
        }
        connectChannel = MethodChannel(messenger, CONNECT_CHANNEL_NAME).apply {
            // A missing routeId is passed on as an empty string, and any other method name answers
            // notImplemented.
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "selectRoute" -> result.success(connect.selectRoute(call.argument<String>("routeId") ?: ""))
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The scan is stopped and both connect handlers are cleared before the fields are nulled,
        // and super.cleanUpFlutterEngine runs last.
        playerChannel?.dispose()
        extractorChannel?.dispose()
        connectManager?.stopScanning()
        connectEvents?.setStreamHandler(null)
        connectChannel?.setMethodCallHandler(null)
        playerChannel = null
        extractorChannel = null
        connectManager = null
        connectEvents = null
        connectChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
