/*
 * Connects the NvHTTP / NvConnection streaming stack to the SDK engine interfaces. It covers
 * pairing, listing and quitting host apps, starting, stopping and recovering a stream, forwarding
 * input and reporting stats. Each host operation opens a host store and expands the host string
 * into an ordered list of connection attempts. It probes them with NvHTTP until one reaches a
 * paired host, then writes the observed details back to the store. Stream lifetimes are tracked by
 * SessionOperationGate generations, so work left over from an older session becomes a no-op. A
 * group of @Volatile fields holds the live connection, renderer hooks and listeners, and these
 * fields are cleared together whenever a connection goes away.
 */
package com.valnonix.moonlight.engine

import android.util.Log
import com.valnonix.moonlight.sdk.AppInfo
import com.valnonix.moonlight.sdk.AppListPayload
import com.valnonix.moonlight.sdk.AudioConfig
import com.valnonix.moonlight.sdk.ControllerAdaptiveTriggerAware
import com.valnonix.moonlight.sdk.ControllerAdaptiveTriggerListener
import com.valnonix.moonlight.sdk.ControllerInputExtensions
import com.valnonix.moonlight.sdk.ControllerLedAware
import com.valnonix.moonlight.sdk.ControllerLedListener
import com.valnonix.moonlight.sdk.ControllerMotionStateAware
import com.valnonix.moonlight.sdk.ControllerMotionStateListener
import com.valnonix.moonlight.sdk.EngineAdapter
import com.valnonix.moonlight.sdk.EngineAdaptiveController
import com.valnonix.moonlight.sdk.EngineCapabilitiesProvider
import com.valnonix.moonlight.sdk.EngineEventAware
import com.valnonix.moonlight.sdk.EngineEventListener
import com.valnonix.moonlight.sdk.EnginePerformanceProvider
import com.valnonix.moonlight.sdk.EngineStatusProvider
import com.valnonix.moonlight.sdk.FramePacing
import com.valnonix.moonlight.sdk.InputAware
import com.valnonix.moonlight.sdk.ListOptions
import com.valnonix.moonlight.sdk.PairOptions
import com.valnonix.moonlight.sdk.PairingPayload
import com.valnonix.moonlight.sdk.PerformanceStatsPayload
import com.valnonix.moonlight.sdk.Result
import com.valnonix.moonlight.sdk.SdkErrorCode
import com.valnonix.moonlight.sdk.StreamAdaptiveDecision
import com.valnonix.moonlight.sdk.StreamOptions
import com.valnonix.moonlight.sdk.StreamRecoveryAware
import com.valnonix.moonlight.sdk.StreamState
import com.valnonix.moonlight.sdk.VideoOutputAware
import com.valnonix.moonlight.sdk.VideoOutputTarget
import com.limelight.nvstream.NvConnection
import com.limelight.nvstream.NvConnectionListener
import com.limelight.nvstream.StreamConfiguration
import com.limelight.nvstream.http.ComputerDetails
import com.limelight.nvstream.http.HostHttpResponseException
import com.limelight.nvstream.http.NvApp
import com.limelight.nvstream.http.NvHTTP
import com.limelight.nvstream.http.PairingManager
import com.limelight.nvstream.jni.MoonBridge
import com.valnonix.moonlight.engine.MoonlightEngineAdapterKt.selectSupportedVideoFormatsForStart
import com.valnonix.moonlight.engine.MoonlightEngineAdapterKt.streamRecoveryReadiness
import com.valnonix.moonlight.engine.MoonlightEngineAdapterKt.streamStartFailureDiagnostic
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * The optional controls argument is only used to build adaptiveRuntimeController. When it is null,
 * a MoonBridgeEngineRuntimeControls is used that reads activeVideoRuntimeControls through a
 * lambda, so it always sees the current renderer rather than the one present at construction.
 */
class MoonlightEngineAdapter(
    private val platformBindings: EnginePlatformBindings,
    controls: EngineRuntimeControls? = null
) : EngineAdapter,
    VideoOutputAware,
    InputAware,
    ControllerInputExtensions,
    ControllerMotionStateAware,
    ControllerLedAware,
    ControllerAdaptiveTriggerAware,
    EngineEventAware,
    EngineStatusProvider,
    EngineCapabilitiesProvider,
    EnginePerformanceProvider,
    EngineAdaptiveController,
    StreamRecoveryAware {
    /**
     * Set once by release() and never reset. Host operations return SDK_RELEASED when it is set,
     * and input methods return false. Listener setters and getPerformanceStats do not check it.
     */
    @Volatile
    private var released = false

    /**
     * The connection currently streaming. Set in startConnectionSession right after the connection
     * is created. It is nulled before the connection is stopped on every teardown path, so input
     * methods and stats stop using it first. Readers copy it into a local once, so a concurrent
     * clear cannot turn into a null dereference halfway through a call.
     */
    @Volatile
    internal var activeConnection: NvConnection? = null

    /**
     * Replaced each time startMicUplinkIfNeeded runs and nulled by stopMicUplink.
     * getPerformanceStats reads only its state.
     */
    @Volatile
    private var activeMicUplink: EngineMicUplink? = null

    /**
     * Holds what recovery needs to reconnect: the generation, host, app, options and output
     * target. Unlike activeConnection, it stays set while recovery runs. It is cleared by
     * finishSession, stopActiveSession and release.
     */
    @Volatile
    internal var activeStreamSession: ActiveStreamSession? = null

    /**
     * Set only when the created renderer implements VideoRendererStatsProvider.
     * getPerformanceStats uses it to build the streaming snapshot.
     */
    @Volatile
    internal var activeVideoRendererStats: VideoRendererStatsProvider? = null

    /**
     * The renderer's output-switching hook. setVideoOutputTarget uses it to move or suspend output
     * on a live stream, and it is null when no renderer is running.
     */
    @Volatile
    internal var activeVideoRendererTargetUpdater: MutableVideoOutputRenderer? = null

    /**
     * Runtime video controls of the live renderer. The default runtime controls built for
     * adaptiveRuntimeController read this field on each use.
     */
    @Volatile
    internal var activeVideoRuntimeControls: AdaptiveVideoRuntimeControls? = null

    /**
     * Reported in every stats payload. It is reset to "UNKNOWN" on each path that clears
     * activeConnection.
     */
    @Volatile
    internal var connectionQuality: String = "UNKNOWN"

    /**
     * Owns the session phase and generation. Every transition goes through it: start, recovery, a
     * connection attempt, finishing and cancelling. A thread holding an old generation can
     * therefore detect that it has been superseded and back off.
     */
    internal val sessionOperationGate = SessionOperationGate()

    /**
     * Lets startStream avoid emitting FAILED a second time when startConnectionSession has already
     * emitted it.
     */
    @Volatile
    private var lastEmittedStreamState: StreamState = StreamState.IDLE

    @Volatile
    internal var engineEventListener: EngineEventListener? = null

    @Volatile
    internal var controllerMotionStateListener: ControllerMotionStateListener? = null

    @Volatile
    internal var controllerLedListener: ControllerLedListener? = null

    @Volatile
    internal var controllerAdaptiveTriggerListener: ControllerAdaptiveTriggerListener? = null

    private var videoOutputTarget: VideoOutputTarget? = null

    /**
     * The trailing lambda tells the controller whether a stream is live. That requires both a
     * connection and a session, so during recovery, when activeConnection is null, it reports
     * false.
     */
    private val adaptiveRuntimeController = EngineAdaptiveRuntimeController(
        runtimeControls = controls ?: MoonBridgeEngineRuntimeControls { activeVideoRuntimeControls }
    ) {
        activeConnection != null && activeStreamSession != null
    }

    /**
     * The PIN check comes after buildConnectionAttempts, so a missing PIN still causes host-store
     * lookups but no network call.
     */
    override fun pair(host: String, options: PairOptions): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)

        // A new crypto provider is created per call, and the host store is closed by use even when
        // a return leaves from inside the loop.
        val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
        val hostIdentity = platformBindings.identity
        return platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
            val connectionAttempts = buildConnectionAttempts(hostStore, host)
            val pin = options.pin ?: return sdkError(SdkErrorCode.PIN_NOT_PROVIDED)
            var lastError: Exception? = null

            // Any exception only records lastError and moves on to the next candidate. A host that
            // answers and is already paired ends the whole call at once with ALREADY_PAIRED.
            for (attempt in connectionAttempts) {
                try {
                    // Attempts without a stored record probe with port 0 and no pinned
                    // certificate.
                    val http = NvHTTP(
                        attempt.address,
                        attempt.stored?.httpsPort ?: 0,
                        hostIdentity.uniqueId,
                        attempt.stored?.serverCert,
                        cryptoProvider
                    )

                    val details = http.getComputerDetails(true)
                    if (details.pairState == PairingManager.PairState.PAIRED) {
                        return sdkError(SdkErrorCode.ALREADY_PAIRED, "${details.name} is already paired")
                    }
                    // Attempts bound to a stored record are only used to detect an existing
                    // pairing. buildConnectionAttempts always follows them with an unbound attempt
                    // for the same address, and pairing runs only on that unbound attempt.
                    if (attempt.stored != null) {
                        continue
                    }

                    val pm = http.pairingManager
                    // Only ALREADY_IN_PROGRESS is retried, inside the helper. Every other state
                    // ends pairing here, and PAIRED is the only state that reaches the store.
                    val pairState = pairWithEmptyPlainCertRetry(http, pm, pin)
                    if (pairState == PairingManager.PairState.PAIRED) {
                        // The certificate pinned during pairing is stored on the details, so later
                        // NvHTTP instances built from the stored record can use it.
                        val serverCert = pm.pairedCert
                        details.serverCert = serverCert
                        persistComputerDetails(hostStore, attempt.stored, details, host, attempt.address)
                        return Result.ok("Pairing completed successfully!", PairingPayload(host, details.name))
                    } else if (pairState == PairingManager.PairState.PIN_WRONG) {
                        return sdkError(SdkErrorCode.INCORRECT_PIN)
                    } else if (pairState == PairingManager.PairState.ALREADY_IN_PROGRESS) {
                        return sdkError(SdkErrorCode.PAIRING_IN_PROGRESS)
                    } else {
                        return sdkError(SdkErrorCode.PAIRING_FAILED)
                    }
                } catch (exception: Exception) {
                    lastError = exception
                }
            }

            // Reached when every attempt threw. The last exception decides the error code, and
            // with no exception at all the result is HOST_UNREACHABLE.
            mapConnectionFailure(host, lastError)
        }
    }

    override fun listApps(host: String, options: ListOptions): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)

        val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
        val hostIdentity = platformBindings.identity
        return platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
            var lastError: Exception? = null
            // Keeps a NOT_PAIRED result from a host that did answer. It is returned in preference
            // to lastError, so a reachable but unpaired host is not reported as unreachable.
            var result: Result? = null

            for (attempt in buildConnectionAttempts(hostStore, host)) {
                try {
                    val details = NvHTTP(
                        attempt.address,
                        attempt.stored?.httpsPort ?: 0,
                        hostIdentity.uniqueId,
                        attempt.stored?.serverCert,
                        cryptoProvider
                    ).getComputerDetails(true)

                    // A host counts as paired only if it says PAIRED and the store holds a record
                    // for its UUID that has a pinned server certificate. Otherwise the next
                    // candidate is tried.
                    val resolvedComputer = resolveCurrentStoredComputer(hostStore, attempt.stored, details)
                    val serverCert = resolvedComputer?.serverCert
                    if (details.pairState != PairingManager.PairState.PAIRED || resolvedComputer == null ||
                        serverCert == null
                    ) {
                        result = sdkError(
                            SdkErrorCode.NOT_PAIRED,
                            "Computer ${details.name} has not been paired. Please open Skyport to pair before retrieving games list."
                        )
                        continue
                    }

                    // The second, pinned NvHTTP uses the stored port when it is positive and
                    // otherwise the port the host just reported.
                    val http = NvHTTP(
                        attempt.address,
                        resolvedComputer.httpsPort.takeIf { it > 0 } ?: details.httpsPort,
                        hostIdentity.uniqueId,
                        serverCert,
                        cryptoProvider
                    )
                    val appList = http.appList.map { AppInfo(it.appName, it.appId, it.isHdrSupported) }
                    // Host details are persisted only after the app list was fetched successfully.
                    persistComputerDetails(hostStore, attempt.stored, details, host, attempt.address)
                    return Result.ok(data = AppListPayload(appList))
                } catch (exception: Exception) {
                    lastError = exception
                }
            }

            result ?: mapConnectionFailure(host, lastError)
        }
    }

    override fun startStream(host: String, app: String, options: StreamOptions): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)
        // tryBeginStart returns a new generation, or null when another start, recovery or active
        // session already holds the gate.
        val sessionGeneration = sessionOperationGate.tryBeginStart()
            ?: return sdkError(SdkErrorCode.ACTIVE_SESSION_EXISTS)

        // The outer try funnels every failure into finalResult, so the logging and gate finishing
        // below always run.
        val finalResult = try {
            val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
            val hostIdentity = platformBindings.identity
            platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
                var result: Result? = null
                var lastError: Throwable? = null
                for (attempt in buildConnectionAttempts(hostStore, host)) {
                    try {
                        val details = NvHTTP(
                            attempt.address,
                            attempt.stored?.httpsPort ?: 0,
                            hostIdentity.uniqueId,
                            attempt.stored?.serverCert,
                            cryptoProvider
                        ).getComputerDetails(true)

                        val resolvedComputer = resolveCurrentStoredComputer(hostStore, attempt.stored, details)
                        val serverCert = resolvedComputer?.serverCert
                        if (details.pairState != PairingManager.PairState.PAIRED || resolvedComputer == null ||
                            serverCert == null
                        ) {
                            result = sdkError(
                                SdkErrorCode.NOT_PAIRED,
                                "Computer ${details.name} has not been paired. Please open Skyport to pair before streaming."
                            )
                            continue
                        }

                        val http = NvHTTP(
                            attempt.address,
                            resolvedComputer.httpsPort.takeIf { it > 0 } ?: details.httpsPort,
                            hostIdentity.uniqueId,
                            serverCert,
                            cryptoProvider
                        )

                        // FETCHING_APPS is emitted once for each paired candidate that is reached.
                        emitStreamState(StreamState.FETCHING_APPS)
                        // The app is matched by name, ignoring case; the first match wins.
                        val targetApp = http.appList.firstOrNull { it.appName.equals(app, true) }
                        if (targetApp == null) {
                            result = sdkError(SdkErrorCode.APP_NOT_FOUND, "Failed to find application $app")
                        } else {
                            val outputTarget = videoOutputTarget
                            if (outputTarget == null) {
                                result = sdkError(SdkErrorCode.VIDEO_OUTPUT_NOT_SET)
                            } else {
                                // Host details are saved before the cancellation check, so they
                                // are kept even if the start is then abandoned.
                                persistComputerDetails(hostStore, attempt.stored, details, host, attempt.address)
                                // stopStream or release during probing moves the gate off STARTING
                                // for this generation, and no connection is then created.
                                if (!sessionOperationGate.isCurrent(sessionGeneration, SessionOperationPhase.STARTING)) {
                                    result = sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled")
                                } else {
                                    // The session gets its own copy of the app, which recovery
                                    // copies again for each reconnect.
                                    val session = ActiveStreamSession(
                                        generation = sessionGeneration,
                                        host = host,
                                        targetApp = copyApp(targetApp),
                                        options = options,
                                        initialOutputTarget = outputTarget
                                    )
                                    // This call blocks for up to the connection-start timeout
                                    // while the listener reports the outcome.
                                    result = startConnectionSession(
                                        host = host,
                                        address = attempt.address,
                                        port = resolvedComputer.httpsPort.takeIf { it > 0 } ?: details.httpsPort,
                                        serverCert = serverCert,
                                        app = targetApp,
                                        options = options,
                                        outputTarget = outputTarget,
                                        session = session,
                                        notifyStarting = true
                                    )
                                }
                            }
                        }
                        // Once a paired host is reached, any outcome ends the loop: missing app,
                        // no output target, cancellation, or the start result. Later candidates
                        // are not tried.
                        break
                    } catch (error: UnsatisfiedLinkError) {
                        lastError = error
                        if (sessionOperationGate.isCurrent(sessionGeneration, SessionOperationPhase.STARTING)) {
                            activeVideoRendererStats = null
                            activeVideoRendererTargetUpdater = null
                            activeVideoRuntimeControls = null
                            connectionQuality = "UNKNOWN"
                        }
                        break
                    } catch (exception: Exception) {
                        lastError = exception
                        if (sessionOperationGate.isCurrent(sessionGeneration, SessionOperationPhase.STARTING)) {
                            activeConnection = null
                            activeVideoRendererStats = null
                            activeVideoRendererTargetUpdater = null
                            activeVideoRuntimeControls = null
                            connectionQuality = "UNKNOWN"
                        }
                    }
                }
                result ?: mapConnectionFailure(host, lastError)
            }
        } catch (error: UnsatisfiedLinkError) {
            mapConnectionFailure(host, error)
        } catch (exception: Exception) {
            mapConnectionFailure(host, exception)
        }

        Log.i(
            TAG,
            "Stream start completed generation=$sessionGeneration success=${finalResult.isSuccess} " +
                "sdkCode=${finalResult.code} phase=${sessionOperationGate.phase()} " +
                "hasActiveConnection=${activeConnection != null} " +
                "currentSession=${activeStreamSession?.generation == sessionGeneration}"
        )
        // On failure, shouldEmitFailed is computed before finish(), because finish() moves the
        // gate away from STARTING. FAILED is emitted only if this generation was still starting
        // and FAILED was not the last state sent. On success the gate is left as the listener set
        // it.
        if (!finalResult.isSuccess) {
            engineEventListener?.onStderr(streamStartFailureDiagnostic(finalResult))
            val shouldEmitFailed =
                sessionOperationGate.isCurrent(sessionGeneration, SessionOperationPhase.STARTING) &&
                    lastEmittedStreamState != StreamState.FAILED
            if (sessionOperationGate.finish(sessionGeneration) && shouldEmitFailed) {
                emitStreamState(StreamState.FAILED)
            }
        }
        return finalResult
    }

    override fun stopStream(): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)
        // Succeeds whenever there was a connection, a session or something in the gate to cancel.
        return if (stopActiveSession("Stream stopped")) {
            Result.ok("Stream stopped")
        } else {
            sdkError(SdkErrorCode.NO_ACTIVE_SESSION)
        }
    }

    override fun recoverStream(): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)
        // A manual recovery needs the session, a video output, and a connection that is still
        // live.
        val session = activeStreamSession ?: return sdkError(SdkErrorCode.NO_ACTIVE_SESSION)
        if (session.outputTarget == null) return sdkError(SdkErrorCode.VIDEO_OUTPUT_NOT_SET)
        // Calling it again while recovery is already running for the same generation reports
        // success and starts nothing new.
        if (sessionOperationGate.isCurrent(session.generation, SessionOperationPhase.RECOVERING)) {
            return Result.ok("Stream recovery already in progress")
        }

        val connection = activeConnection ?: return sdkError(SdkErrorCode.NO_ACTIVE_SESSION)
        // The gate must accept a move into RECOVERING for this generation. If it does not, for
        // example because a stop came in between, the call reports NO_ACTIVE_SESSION.
        if (!sessionOperationGate.tryBeginRecovery(session.generation)) {
            return sdkError(SdkErrorCode.NO_ACTIVE_SESSION)
        }
        // Shared state is cleared before the old connection is stopped, so input and stats stop
        // using it straight away.
        activeConnection = null
        activeVideoRendererStats = null
        activeVideoRendererTargetUpdater = null
        activeVideoRuntimeControls = null
        stopMicUplink()
        connectionQuality = "UNKNOWN"
        emitStreamState(StreamState.RECOVERING)
        // The old connection is stopped on a background thread, and its exceptions are ignored.
        // The retry loop then runs on the same thread. FAILED is emitted only if retries ran out
        // while the session was still eligible; a session stopped or released in the meantime was
        // already ended by that path.
        Thread {
            try {
                connection.stop()
            } catch (_: Exception) {
            }

            if (!tryRecoverSession(session) && canRecoverSession(session)) {
                finishSession(session, StreamState.FAILED, "Stream recovery failed")
            }
        }.start()
        return Result.ok("Stream recovery started")
    }

    override fun quit(host: String): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)

        // Any local session is stopped first, whatever the host later answers, and the return
        // value is ignored.
        stopActiveSession("Stream stopped")

        val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
        val hostIdentity = platformBindings.identity
        return platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
            var lastError: Exception? = null
            var result: Result? = null

            for (attempt in buildConnectionAttempts(hostStore, host)) {
                try {
                    val details = NvHTTP(
                        attempt.address,
                        attempt.stored?.httpsPort ?: 0,
                        hostIdentity.uniqueId,
                        attempt.stored?.serverCert,
                        cryptoProvider
                    ).getComputerDetails(true)

                    val resolvedComputer = resolveCurrentStoredComputer(hostStore, attempt.stored, details)
                    val serverCert = resolvedComputer?.serverCert
                    if (details.pairState != PairingManager.PairState.PAIRED || resolvedComputer == null ||
                        serverCert == null
                    ) {
                        result = sdkError(
                            SdkErrorCode.NOT_PAIRED,
                            "Computer ${details.name} has not been paired. Please open Skyport to pair before streaming."
                        )
                        continue
                    }

                    val http = NvHTTP(
                        attempt.address,
                        resolvedComputer.httpsPort.takeIf { it > 0 } ?: details.httpsPort,
                        hostIdentity.uniqueId,
                        serverCert,
                        cryptoProvider
                    )

                    // Host details are persisted before quitApp, so they are saved even if the
                    // quit request fails.
                    persistComputerDetails(hostStore, attempt.stored, details, host, attempt.address)

                    http.quitApp()
                    return Result.ok()
                } catch (exception: HostHttpResponseException) {
                    lastError = exception
                    if (exception.errorCode == 599) {
                        return sdkError(
                            SdkErrorCode.NOT_STREAM_REQUESTOR,
                            "Quitting app failed, reason: Not the requestor of the current stream"
                        )
                    }
                } catch (exception: Exception) {
                    lastError = exception
                }
            }

            result ?: mapConnectionFailure(host, lastError)
        }
    }

    override fun clearPairing(): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)

        return platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
            hostStore.getAllComputers().forEach(hostStore::deleteComputer)
            Result.ok("All pairing data has been cleared successfully!")
        }
    }

    override fun release(): Result {
        // Repeated calls succeed without doing anything.
        if (released) return Result.ok("Engine already released")
        released = true
        // The connection is captured before the fields are cleared, so it can still be stopped
        // after all state and listeners are gone.
        val connection = activeConnection
        Log.i(
            TAG,
            "Releasing engine phase=${sessionOperationGate.phase()} activeGeneration=${activeStreamSession?.generation} hasActiveConnection=${connection != null}"
        )
        // Cancelling the gate makes any in-flight start or recovery see that its generation is no
        // longer current.
        sessionOperationGate.cancelCurrent()
        activeStreamSession = null
        activeConnection = null
        activeVideoRendererStats = null
        activeVideoRendererTargetUpdater = null
        activeVideoRuntimeControls = null
        stopMicUplink()
        connectionQuality = "UNKNOWN"
        videoOutputTarget = null
        engineEventListener = null
        controllerMotionStateListener = null
        controllerLedListener = null
        controllerAdaptiveTriggerListener = null
        // The connection is stopped on the calling thread. The listeners are already null, so
        // nothing is emitted.
        connection?.stop()
        return Result.ok("Engine released")
    }

    /**
     * Returns true once the input is handed to the connection; the connection's own outcome is not
     * checked.
     */
    override fun sendControllerInput(
        controllerNumber: Short,
        activeGamepadMask: Short,
        buttonFlags: Int,
        leftTrigger: Byte,
        rightTrigger: Byte,
        leftStickX: Short,
        leftStickY: Short,
        rightStickX: Short,
        rightStickY: Short
    ): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendControllerInput(
            controllerNumber,
            activeGamepadMask,
            buttonFlags,
            leftTrigger,
            rightTrigger,
            leftStickX,
            leftStickY,
            rightStickX,
            rightStickY
        )
        return true
    }

    /**
     * Unlike plain controller input, this succeeds only when the native call returns 0.
     */
    override fun sendControllerArrivalEvent(
        controllerNumber: Byte,
        activeGamepadMask: Short,
        type: Byte,
        supportedButtonFlags: Int,
        capabilities: Short
    ): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        return connection.sendControllerArrivalEvent(
            controllerNumber,
            activeGamepadMask,
            type,
            supportedButtonFlags,
            capabilities
        ) == 0
    }

    override fun sendControllerMotionEvent(
        controllerNumber: Byte,
        motionType: Byte,
        x: Float,
        y: Float,
        z: Float
    ): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        // Also succeeds only when the native call returns 0.
        return connection.sendControllerMotionEvent(controllerNumber, motionType, x, y, z) == 0
    }

    override fun sendKeyboardInput(keyCode: Short, keyAction: Byte, modifiers: Byte, flags: Byte): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendKeyboardInput(keyCode, keyAction, modifiers, flags)
        return true
    }

    override fun sendUtf8Text(text: String): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        // Empty text counts as sent, but only when a connection exists; without one the result is
        // still false.
        if (text.isEmpty()) return true
        connection.sendUtf8Text(text)
        return true
    }

    override fun sendMouseMove(deltaX: Short, deltaY: Short): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMouseMove(deltaX, deltaY)
        return true
    }

    override fun sendMousePosition(x: Short, y: Short, referenceWidth: Short, referenceHeight: Short): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMousePosition(x, y, referenceWidth, referenceHeight)
        return true
    }

    override fun sendMouseButton(button: Byte, pressed: Boolean): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        // The pressed flag selects a button-down or a button-up event for the same button.
        if (pressed) {
            connection.sendMouseButtonDown(button)
        } else {
            connection.sendMouseButtonUp(button)
        }
        return true
    }

    override fun sendMouseScroll(scrollAmount: Byte): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMouseScroll(scrollAmount)
        return true
    }

    override fun sendMouseHScroll(scrollAmount: Byte): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMouseHScroll(scrollAmount)
        return true
    }

    override fun sendMouseHighResScroll(scrollAmount: Short): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMouseHighResScroll(scrollAmount)
        return true
    }

    override fun sendMouseHighResHScroll(scrollAmount: Short): Boolean {
        if (released) return false
        val connection = activeConnection ?: return false
        connection.sendMouseHighResHScroll(scrollAmount)
        return true
    }

    override fun setControllerMotionStateListener(listener: ControllerMotionStateListener?) {
        controllerMotionStateListener = listener
    }

    override fun setControllerLedListener(listener: ControllerLedListener?) {
        controllerLedListener = listener
    }

    override fun setControllerAdaptiveTriggerListener(listener: ControllerAdaptiveTriggerListener?) {
        controllerAdaptiveTriggerListener = listener
    }

    override fun setEngineEventListener(listener: EngineEventListener?) {
        engineEventListener = listener
    }

    /**
     * Whether the payload is the live one depends on the state the caller passes in, not on
     * lastEmittedStreamState. The mic state is attached in every branch.
     */
    override fun getPerformanceStats(currentStreamState: StreamState): PerformanceStatsPayload {
        val videoStats = activeVideoRendererStats
        val micUplink = activeMicUplink
        val micUplinkState = micUplink?.state()
        // Only a STREAMING state with a connection gets the renderer snapshot. When the renderer
        // provides no stats, a minimal payload is returned instead.
        if (currentStreamState == StreamState.STREAMING && activeConnection != null) {
            val videoPayload = videoStats?.snapshot(currentStreamState, connectionQuality)?.copy(
                micUplinkState = micUplinkState
            )
            if (videoPayload != null) return videoPayload
            return PerformanceStatsPayload(
                active = activeConnection != null,
                streamState = currentStreamState,
                connectionQuality = connectionQuality,
                micUplinkState = micUplinkState
            )
        }
        return PerformanceStatsPayload(
            active = false,
            streamState = currentStreamState,
            connectionQuality = connectionQuality,
            micUplinkState = micUplinkState
        )
    }

    override fun hasActiveSession(): Boolean {
        // A gate phase other than IDLE, such as STARTING or RECOVERING, counts as an active
        // session even before any connection exists.
        return sessionOperationGate.phase() != SessionOperationPhase.IDLE ||
            activeConnection != null ||
            activeStreamSession != null
    }

    override fun isReleased(): Boolean {
        return released
    }

    override fun hasVideoOutputTarget(): Boolean {
        return videoOutputTarget != null
    }

    override fun applyAdaptiveDecision(
        decision: StreamAdaptiveDecision,
        currentOptions: StreamOptions
    ): Result {
        if (released) return sdkError(SdkErrorCode.SDK_RELEASED)
        // Only the decision is passed on. Whether it can take effect depends on the liveness
        // predicate given to the controller at construction.
        return adaptiveRuntimeController.apply(decision)
    }

    override fun platformName(): String = "android"

    /**
     * Reported as a fixed string naming the mic uplink backend; nothing here selects a backend.
     */
    override fun micUplinkBackend(): String = "AUDIO_RECORD_OPUS_AES_GCM_UDP"

    override fun supportsVideoOutput(): Boolean = true

    override fun supportsInput(): Boolean = true

    override fun supportsMicUplink(): Boolean = true

    override fun setVideoOutputTarget(target: VideoOutputTarget?) {
        if (released) return
        videoOutputTarget = target
        // The live session's target is also updated, so the next recovery attempt uses the newest
        // surface. A null target makes the recovery loop wait without using its attempts for
        // reconnects.
        activeStreamSession?.outputTarget = target

        // A null target suspends renderer output but keeps the connection and the session.
        if (target == null) {
            activeVideoRendererTargetUpdater?.suspendVideoOutput()
            return
        }

        // Only an explicit false is reported. With no live renderer, the call yields null and the
        // change simply takes effect on the next start or recovery.
        if (activeVideoRendererTargetUpdater?.updateVideoOutputTarget(target) == false) {
            engineEventListener?.onStderr(
                "Failed to switch active video output target immediately; the new target will be used on the next recovery attempt."
            )
        }
    }

    /**
     * Shared by the first start and by recovery. It blocks the calling thread for up to
     * CONNECTION_START_TIMEOUT_SECONDS while the listener reports the outcome. notifyStarting is
     * false for recovery, so no start-phase states, no FAILED and no second session start are
     * emitted; STREAMING follows once the resumed connection runs. It returns success only if the
     * gate ends ACTIVE for this generation.
     */
    private fun startConnectionSession(
        host: String,
        address: ComputerDetails.AddressTuple,
        port: Int,
        serverCert: X509Certificate?,
        app: NvApp,
        options: StreamOptions,
        outputTarget: VideoOutputTarget,
        session: ActiveStreamSession,
        notifyStarting: Boolean
    ): Result {
        // The first cancellation check: the generation must still be starting or recovering before
        // any renderer is built.
        if (!sessionOperationGate.isCurrent(
                session.generation,
                SessionOperationPhase.STARTING,
                SessionOperationPhase.RECOVERING
            )
        ) {
            return sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled")
        }
        // The token identifies this particular connection attempt. It is passed to the listener
        // and used on timeout to cancel exactly this attempt and no later one.
        val connectionStartToken = sessionOperationGate.beginConnectionAttempt(session.generation)
            ?: return sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled")
        val hostIdentity = platformBindings.identity
        val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
        // The display refresh rate may be null, in which case CAP_FPS pacing falls back to
        // BALANCED.
        val displayRefreshRate = platformBindings.displayInfo.getDisplayRefreshRate()
        val effectiveFramePacing = resolveFramePacing(
            requested = options.framePacing,
            targetFps = options.fps,
            displayRefreshRate = displayRefreshRate
        )
        // Logged only when pacing was changed or a display rate is known.
        if (options.framePacing != effectiveFramePacing || displayRefreshRate != null) {
            Log.i(
                TAG,
                "Frame pacing requested=${options.framePacing} effective=$effectiveFramePacing displayRefreshRate=$displayRefreshRate"
            )
        }
        // The renderer factory rejects an unsupported output target with IllegalArgumentException,
        // which becomes INTERNAL_ERROR. FAILED is emitted only for a first start, not during
        // recovery.
        val videoRenderer = try {
            platformBindings.videoRendererFactory.createVideoRenderer(
                outputTarget,
                EngineVideoRendererConfig(
                    videoDecoder = options.videoDecoder,
                    framePacing = effectiveFramePacing,
                    requestedWidth = options.width,
                    requestedHeight = options.height,
                    requestedFps = chooseStreamRefreshRate(
                        targetFps = options.fps,
                        displayRefreshRate = displayRefreshRate,
                        framePacing = effectiveFramePacing
                    )
                )
            )
        } catch (exception: IllegalArgumentException) {
            if (notifyStarting) {
                emitStreamState(StreamState.FAILED)
            }
            return sdkError(
                SdkErrorCode.INTERNAL_ERROR,
                exception.message ?: "Unsupported video output target"
            )
        }
        // Each hook is set only if the renderer implements that interface; otherwise the field
        // becomes null.
        activeVideoRendererStats = videoRenderer as? VideoRendererStatsProvider
        activeVideoRendererTargetUpdater = videoRenderer as? MutableVideoOutputRenderer
        activeVideoRuntimeControls = videoRenderer as? AdaptiveVideoRuntimeControls
        // A renderer that lists its supported formats is preferred; otherwise its general
        // capabilities are used.
        val videoCapabilities = (videoRenderer as? SupportedVideoFormatProvider)
            ?.getSupportedVideoFormats()
            ?: videoRenderer.getCapabilities()

        // Null means no decoder fits the requested codec and HDR choice. The hooks just published
        // are cleared again before returning.
        val selectedVideoFormats = selectSupportedVideoFormatsForStart(
            options.videoCodec,
            options.hdr,
            videoCapabilities
        ) ?: run {
            activeVideoRendererStats = null
            activeVideoRendererTargetUpdater = null
            activeVideoRuntimeControls = null
            if (notifyStarting) {
                emitStreamState(StreamState.FAILED)
            }
            return sdkError(
                SdkErrorCode.STREAM_START_FAILED,
                "No decoder can sustain ${options.width}x${options.height}@${options.fps} for the requested codec"
            )
        }

        val configuration = buildStreamConfiguration(
            app = app,
            options = options,
            selectedVideoFormats = selectedVideoFormats,
            displayRefreshRate = displayRefreshRate,
            framePacing = effectiveFramePacing
        )
        val connection = platformBindings.connectionFactory.createConnection(
            address,
            port,
            hostIdentity.uniqueId,
            configuration,
            cryptoProvider,
            serverCert
        )
        // The connection is published before the second cancellation check. That way a stop
        // arriving in between either sees it and stops it, or is caught by the check.
        activeConnection = connection

        // A stop or release during renderer setup ends the attempt. The connection is stopped on a
        // background thread.
        if (!sessionOperationGate.isCurrent(
                session.generation,
                SessionOperationPhase.STARTING,
                SessionOperationPhase.RECOVERING
            )
        ) {
            activeConnection = null
            activeVideoRendererStats = null
            activeVideoRendererTargetUpdater = null
            activeVideoRuntimeControls = null
            cleanupInactiveConnection(connection)
            return sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled")
        }

        val audioRenderer = platformBindings.audioRendererFactory.createAudioRenderer()

        // The listener writes the outcome into startResult and then counts down the latch; this
        // thread waits on the latch below.
        val startResult = AtomicReference<Result?>()
        val latch = CountDownLatch(1)

        if (notifyStarting) {
            emitStreamState(StreamState.STARTING_SESSION)
        }

        // The listener receives everything it needs to finish or fail the start: the result slot,
        // latch, session, token, options, app and renderer.
        val listener = ConnectionSessionListener(
            this, connection, startResult, notifyStarting, latch, session, connectionStartToken,
            options, app, host, notifyStarting, videoRenderer
        )

        // If start throws, shared state is cleared only while it still points to this connection.
        // The connection is stopped in the background and the error is rethrown to the caller's
        // catch, which maps it to a result.
        try {
            connection.start(audioRenderer, videoRenderer, listener)
        } catch (throwable: Throwable) {
            if (activeConnection === connection) {
                activeConnection = null
                activeVideoRendererStats = null
                activeVideoRendererTargetUpdater = null
                activeVideoRuntimeControls = null
                stopMicUplink()
                connectionQuality = "UNKNOWN"
            }
            cleanupInactiveConnection(connection)
            throw throwable
        }

        // After 30 seconds without a signal, cleanup is skipped in one case only: the gate refused
        // the cancel and the listener had already recorded success. The late success is then kept.
        if (!latch.await(CONNECTION_START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            val cancelledAttempt = sessionOperationGate.cancelConnectionAttempt(
                session.generation,
                connectionStartToken
            )
            val connectionTerminatedAfterTimeout = startResult.get()?.isSuccess != true
            if (cancelledAttempt || connectionTerminatedAfterTimeout) {
                // activeConnection is cleared only when it still points to this connection, but
                // the renderer hooks and the mic uplink are cleared whatever it points to.
                if (activeConnection === connection) {
                    activeConnection = null
                }
                activeVideoRendererStats = null
                activeVideoRendererTargetUpdater = null
                activeVideoRuntimeControls = null
                stopMicUplink()
                connectionQuality = "UNKNOWN"
                cleanupInactiveConnection(connection)
                // The message depends on whether the generation still owns a start or recovery
                // phase, which distinguishes a real timeout from a stop that came in while
                // waiting.
                val reason = if (
                    sessionOperationGate.isCurrent(session.generation, SessionOperationPhase.STARTING) ||
                    sessionOperationGate.isCurrent(session.generation, SessionOperationPhase.RECOVERING)
                ) {
                    "Timed out after 30 seconds while starting stream"
                } else {
                    "Stream start was cancelled"
                }
                // compareAndSet keeps any result the listener wrote in the meantime; the timeout
                // error is only used when the slot is still empty.
                startResult.compareAndSet(
                    null,
                    sdkError(
                        SdkErrorCode.STREAM_START_FAILED,
                        reason
                    )
                )
            }
        }

        // No result at all, for example after a timeout that the gate refused to cancel, becomes a
        // generic STREAM_START_FAILED.
        var result = startResult.get() ?: sdkError(SdkErrorCode.STREAM_START_FAILED)
        val completed = result.isSuccess
        if (!completed) {
            if (activeConnection === connection) {
                activeConnection = null
                activeVideoRendererStats = null
                activeVideoRendererTargetUpdater = null
                activeVideoRuntimeControls = null
                stopMicUplink()
                connectionQuality = "UNKNOWN"
            }
        } else if (!sessionOperationGate.isCurrent(session.generation, SessionOperationPhase.ACTIVE)) {
            result = sdkError(SdkErrorCode.STREAM_START_FAILED, "Stream start was cancelled")
        }
        return result
    }

    /**
     * The uplink is created and published even when mic uplink is disabled, so stats still report
     * its state. When disabled, start is never called.
     */
    internal fun startMicUplinkIfNeeded(connection: NvConnection, options: StreamOptions) {
        val micUplink = platformBindings.micUplinkFactory.createMicUplink()
        activeMicUplink = micUplink
        if (!options.micUplinkEnabled) {
            return
        }

        val uplinkConfig = EngineMicUplinkConfig(
            hostAddress = connection.hostAddress,
            hostPort = connection.micPort,
            riKey = connection.riKeyBytes,
            riKeyId = connection.riKeyId,
            sessionId = connection.micSessionId,
            micSaltHex = connection.micSalt.orEmpty(),
            bitrate = options.micBitrate,
            channels = options.micChannels
        )

        // The host must have enabled mic uplink for the session and supplied a positive port, a
        // nonzero session id and a non-blank salt. Otherwise the uplink is marked unavailable and
        // its lastError is sent to stderr.
        if (!connection.micEnabled ||
            uplinkConfig.hostPort <= 0 ||
            uplinkConfig.sessionId == 0 ||
            uplinkConfig.micSaltHex.isBlank()
        ) {
            micUplink.markUnavailable(uplinkConfig, "Host did not enable mic uplink for this session")
            engineEventListener?.onStderr("Mic uplink unavailable: ${micUplink.state().get("lastError")}")
            return
        }

        // A start failure is only reported on stderr; the stream keeps running without a
        // microphone.
        if (!micUplink.start(uplinkConfig)) {
            engineEventListener?.onStderr("Mic uplink failed to start: ${micUplink.state().get("lastError")}")
        }
    }

    internal fun stopMicUplink() {
        // The field is nulled before stop, so readers stop seeing the uplink first. A second call
        // finds null and does nothing.
        val micUplink = activeMicUplink
        activeMicUplink = null
        micUplink?.stop()
    }

    /**
     * Stops a connection on a new thread and ignores its exceptions, so the caller is never
     * blocked by stop.
     */
    internal fun cleanupInactiveConnection(connection: NvConnection) {
        Thread {
            try {
                connection.stop()
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun buildStreamConfiguration(
        app: NvApp,
        options: StreamOptions,
        selectedVideoFormats: Int,
        displayRefreshRate: Float?,
        framePacing: FramePacing
    ): StreamConfiguration {
        // Maps the SDK audio layout to the matching MoonBridge constant.
        val audioConfiguration = when (options.audioConfig) {
            AudioConfig.STEREO -> MoonBridge.AUDIO_CONFIGURATION_STEREO
            AudioConfig.SURROUND_51 -> MoonBridge.AUDIO_CONFIGURATION_51_SURROUND
            AudioConfig.SURROUND_71 -> MoonBridge.AUDIO_CONFIGURATION_71_SURROUND
        }

        // Uses the same calculation that sized the renderer's requestedFps, so the renderer and
        // the host are asked for the same rate.
        val streamFps = chooseStreamRefreshRate(options.fps, displayRefreshRate, framePacing)
        if (framePacing == FramePacing.CAP_FPS || streamFps != options.fps) {
            Log.i(
                TAG,
                "Stream FPS requested=${options.fps} configured=$streamFps framePacing=$framePacing displayRefreshRate=$displayRefreshRate"
            )
        }

        // The launch refresh rate keeps the requested fps even when the stream rate is one below
        // the display rate. Packet sizes of zero or less become 1392. A given gamepad mask is
        // coerced to at least 0; with none given, the mask is 0 for multi-controller and 1
        // otherwise. A positive client refresh value is used as given; otherwise it is the display
        // rate, or failing that the stream fps, times 100 and rounded, so 59.94 Hz gives 5994.
        return StreamConfiguration.Builder()
            .setResolution(options.width, options.height)
            .setLaunchRefreshRate(options.fps)
            .setRefreshRate(streamFps)
            .setApp(app)
            .setBitrate(options.bitrateKbps)
            .setResumeExistingSession(options.resumeExistingSession)
            .setEnableSops(options.gameOptimization)
            .enableLocalAudioPlayback(options.audioOnHost)
            .setMaxPacketSize(if (options.packetSize > 0) options.packetSize else 1392)
            .setRemoteConfiguration(2)
            .setSupportedVideoFormats(selectedVideoFormats)
            .setAttachedGamepadMask(
                options.attachedGamepadMask?.coerceAtLeast(0)
                    ?: if (options.multiController) 0 else 1
            )
            .setClientRefreshRateX100(
                options.clientRefreshRateX100
                    ?.takeIf { it > 0 }
                    ?: (((displayRefreshRate ?: streamFps.toFloat()) * 100).roundToInt())
            )
            .setAudioConfiguration(audioConfiguration)
            .setColorSpace(1)
            .setColorRange(0)
            .setPersistGamepadsAfterDisconnect(!options.multiController)
            .setMicUplink(
                options.micUplinkEnabled,
                options.micBitrate,
                options.micChannels
            )
            .setVirtualDisplay(options.preferVirtualDisplay)
            .build()
    }

    /**
     * Only CAP_FPS is ever changed, and only to BALANCED. With a 60 Hz display: a target of 120 is
     * more than 3 above, giving BALANCED, while 62 stays CAP_FPS. With a 48 Hz display: a target
     * of 48 or more gives BALANCED, while 30 stays CAP_FPS.
     */
    private fun resolveFramePacing(
        requested: FramePacing,
        targetFps: Int,
        displayRefreshRate: Float?
    ): FramePacing {
        if (requested != FramePacing.CAP_FPS) return requested
        if (displayRefreshRate == null) return FramePacing.BALANCED
        val displayFps = displayRefreshRate.roundToInt()
        if (targetFps > displayFps + 3) return FramePacing.BALANCED
        if (targetFps >= displayFps && displayFps <= 49) return FramePacing.BALANCED
        return requested
    }

    /**
     * With CAP_FPS and a 59.94 Hz display, displayFps rounds to 60, so targets of 60 to 63 yield
     * 59. Lower targets are returned unchanged, and targets of 64 or more were already switched to
     * BALANCED by resolveFramePacing.
     */
    private fun chooseStreamRefreshRate(
        targetFps: Int,
        displayRefreshRate: Float?,
        framePacing: FramePacing
    ): Int {
        if (framePacing == FramePacing.CAP_FPS && displayRefreshRate != null) {
            val displayFps = displayRefreshRate.roundToInt()
            // Request one frame below the display rate when the target sits at or just above it.
            if (targetFps >= displayFps && displayFps > 49 && targetFps <= displayFps + 3) {
                return (displayFps - 1).coerceAtLeast(1)
            }
        }
        return targetFps
    }

    /**
     * finish() returns false once this generation no longer owns the gate. A duplicate termination
     * or a late recovery thread therefore emits nothing. The connection fields are not touched
     * here; callers clear them first.
     */
    private fun finishSession(
        session: ActiveStreamSession,
        finalState: StreamState,
        terminationMessage: String
    ) {
        Log.i(
            TAG,
            "Finishing session generation=${session.generation} state=$finalState reason=$terminationMessage " +
                "phase=${sessionOperationGate.phase()} hasActiveConnection=${activeConnection != null}"
        )
        if (!sessionOperationGate.finish(session.generation)) return
        // The shared session is cleared only while it still belongs to this generation.
        if (activeStreamSession?.generation == session.generation) {
            activeStreamSession = null
        }
        emitStreamState(finalState)
        emitSessionEnded(terminationMessage)
    }

    /**
     * Returns false only when there was no connection, no session and nothing in the gate to
     * cancel. Otherwise it always emits STOPPING, then ENDED and session-ended. The connection is
     * stopped on the calling thread, and its exceptions are ignored.
     */
    private fun stopActiveSession(terminationMessage: String): Boolean {
        val connection = activeConnection
        val hadSession = activeStreamSession
        Log.i(
            TAG,
            "Stopping active session reason=$terminationMessage phase=${sessionOperationGate.phase()} " +
                "activeGeneration=${hadSession?.generation} hasActiveConnection=${connection != null}"
        )
        val cancelled = sessionOperationGate.cancelCurrent()
        if (connection == null && hadSession == null && !cancelled) return false

        emitStreamState(StreamState.STOPPING)
        activeStreamSession = null
        activeConnection = null
        activeVideoRendererStats = null
        activeVideoRendererTargetUpdater = null
        activeVideoRuntimeControls = null
        stopMicUplink()
        connectionQuality = "UNKNOWN"
        try {
            connection?.stop()
        } catch (_: Exception) {
        }

        emitStreamState(StreamState.ENDED)
        emitSessionEnded(terminationMessage)
        return true
    }

    /**
     * Shared state is cleared and the old connection stopped in the background before anything is
     * decided. Error code 0 then ends the session as ENDED. A recoverable code starts recovery
     * when the session is eligible; anything else ends it as FAILED.
     */
    internal fun handleConnectionTermination(
        connection: NvConnection,
        errorCode: Int,
        session: ActiveStreamSession
    ) {
        activeConnection = null
        activeVideoRendererStats = null
        activeVideoRendererTargetUpdater = null
        activeVideoRuntimeControls = null
        stopMicUplink()
        connectionQuality = "UNKNOWN"

        cleanupInactiveConnection(connection)
        val isRecoverable = isRecoverableTermination(errorCode)
        // Computed after activeConnection was nulled, so the readiness logged here always sees no
        // active connection.
        val recoveryReadiness = recoveryReadiness(session)
        Log.w(
            TAG,
            "Handling connection termination errorCode=$errorCode " +
                "recoverable=$isRecoverable recoveryReadiness=$recoveryReadiness " +
                "phase=${sessionOperationGate.phase()} " +
                "currentSession=${activeStreamSession?.generation == session.generation} " +
                "hasOutput=${session.outputTarget != null}"
        )
        if (errorCode == 0) {
            finishSession(session, StreamState.ENDED, "Stream ended")
            return
        }

        if (isRecoverable && beginRecovery(session, errorCode)) {
            return
        }

        finishSession(
            session = session,
            finalState = StreamState.FAILED,
            terminationMessage = "Stream terminated with error code $errorCode"
        )
    }

    /**
     * Returns true when recovery is already running or has just been scheduled, so the caller does
     * not finish the session as FAILED.
     */
    private fun beginRecovery(session: ActiveStreamSession, errorCode: Int): Boolean {
        if (!canRecoverSession(session)) {
            Log.w(
                TAG,
                "Stream recovery rejected errorCode=$errorCode released=$released " +
                    "phase=${sessionOperationGate.phase()} " +
                    "currentSession=${activeStreamSession?.generation == session.generation} " +
                    "hasActiveConnection=${activeConnection != null} " +
                    "hasOutput=${session.outputTarget != null}"
            )
            return false
        }
        if (sessionOperationGate.isCurrent(session.generation, SessionOperationPhase.RECOVERING)) {
            Log.i(TAG, "Stream recovery is already running for errorCode=$errorCode")
            return true
        }
        if (!sessionOperationGate.tryBeginRecovery(session.generation)) {
            Log.w(
                TAG,
                "Stream recovery state transition rejected errorCode=$errorCode " +
                    "phase=${sessionOperationGate.phase()}"
            )
            return false
        }
        val recoveryPlan = StreamRecoveryRetryPolicy.INSTANCE
        Log.i(
            TAG,
            "Stream recovery scheduled errorCode=$errorCode " +
                "attempts=${recoveryPlan.attemptCount} " +
                "scheduledDelayMs=${recoveryPlan.totalScheduledDelayMs}"
        )
        emitStreamState(StreamState.RECOVERING)
        // The retry loop runs on its own thread. FAILED is emitted only if every attempt failed
        // and the session is still eligible, so a stop during recovery emits nothing further.
        Thread {
            if (!tryRecoverSession(session) && canRecoverSession(session)) {
                finishSession(
                    session = session,
                    finalState = StreamState.FAILED,
                    terminationMessage = "Stream terminated with error code $errorCode"
                )
            }
        }.start()
        return true
    }

    private fun canRecoverSession(session: ActiveStreamSession): Boolean {
        // Anything short of INELIGIBLE counts as recoverable, including a session that is still
        // waiting for an output target.
        return recoveryReadiness(session) != StreamRecoveryReadiness.INELIGIBLE
    }

    private fun recoveryReadiness(session: ActiveStreamSession): StreamRecoveryReadiness {
        // Readiness is derived from five facts: the released flag, whether the gate is ACTIVE or
        // RECOVERING for this generation, whether the session is still the current one, whether a
        // connection exists, and whether an output target is set.
        return streamRecoveryReadiness(
            released,
            sessionOperationGate.isCurrent(
                session.generation,
                SessionOperationPhase.ACTIVE,
                SessionOperationPhase.RECOVERING
            ),
            activeStreamSession?.generation == session.generation,
            activeConnection != null,
            session.outputTarget != null
        )
    }

    private fun isRecoverableTermination(errorCode: Int): Boolean {
        // Only these four nonzero codes lead to recovery; any other nonzero code ends the session
        // as FAILED.
        return errorCode == -1 ||
            errorCode == -100 ||
            errorCode == -101 ||
            errorCode == -102
    }

    /**
     * Runs one reconnect per delay in the retry policy. Eligibility is checked before and after
     * each sleep, so a stop during the wait aborts the loop. The durations logged are measured
     * from the start of the whole recovery, not from each attempt.
     */
    private fun tryRecoverSession(session: ActiveStreamSession): Boolean {
        val startedNanos = System.nanoTime()
        StreamRecoveryRetryPolicy.INSTANCE.delaysBeforeAttemptMs.forEachIndexed { index, delayMs ->
            val attemptNumber = index + 1
            // return here is a non-local return from tryRecoverSession, because forEachIndexed is
            // inline.
            if (!canRecoverSession(session)) return false
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs)
                } catch (error: InterruptedException) {
                    // The interrupt flag is restored before giving up, so code further up the
                    // thread can still see it.
                    Thread.currentThread().interrupt()
                    Log.i(TAG, "Stream recovery interrupted before attempt $attemptNumber")
                    return false
                }
            }
            if (!canRecoverSession(session)) return false
            val outputTarget = session.outputTarget
            // Without an output target this slot is skipped without reconnecting, but its delay
            // still counts against the attempt budget.
            if (outputTarget == null) {
                Log.i(
                    TAG,
                    "Waiting for video output before stream recovery attempt " +
                        "$attemptNumber/${StreamRecoveryRetryPolicy.INSTANCE.attemptCount}"
                )
                return@forEachIndexed
            }

            Log.i(
                TAG,
                "Starting stream recovery attempt " +
                    "$attemptNumber/${StreamRecoveryRetryPolicy.INSTANCE.attemptCount} " +
                    "afterDelayMs=$delayMs"
            )
            val result = attemptRecovery(session)
            val durationMs = (System.nanoTime() - startedNanos) / 1_000_000
            if (result.isSuccess) {
                Log.i(
                    TAG,
                    "Stream recovered on attempt $attemptNumber/${StreamRecoveryRetryPolicy.INSTANCE.attemptCount} " +
                        "after ${durationMs}ms"
                )
                return true
            }
            Log.w(
                TAG,
                "Stream recovery attempt $attemptNumber/${StreamRecoveryRetryPolicy.INSTANCE.attemptCount} failed " +
                    "after ${durationMs}ms sdkCode=${result.code} " +
                    "errorCode=${result.errorCode?.name ?: "UNSPECIFIED"}: ${result.message}"
            )
        }
        val durationMs = (System.nanoTime() - startedNanos) / 1_000_000
        Log.e(
            TAG,
            "Stream recovery exhausted ${StreamRecoveryRetryPolicy.INSTANCE.attemptCount} attempts " +
                "after ${durationMs}ms"
        )
        return false
    }

    /**
     * Probes candidates the same way startStream does, but resumes the existing host session and
     * never emits start-phase states. The returns inside use, which is inline, leave
     * attemptRecovery only after the store has been closed.
     */
    private fun attemptRecovery(session: ActiveStreamSession): Result {
        val cryptoProvider = platformBindings.cryptoProviderFactory.createCryptoProvider()
        val hostIdentity = platformBindings.identity
        platformBindings.hostStoreFactory.openHostStore().use { hostStore ->
            val connectionAttempts = buildConnectionAttempts(hostStore, session.host)
            Log.i(
                TAG,
                "Stream recovery has ${connectionAttempts.size} host address candidate(s)"
            )
            // resumeExistingSession is forced on, so the host continues the running session
            // instead of launching the app again.
            val recoveryOptions = session.options.copy(resumeExistingSession = true)
            // The target is captured once; the identity check below compares against this captured
            // value.
            val outputTarget = session.outputTarget
                ?: return sdkError(
                    SdkErrorCode.VIDEO_OUTPUT_NOT_SET,
                    "Video output target was released before recovery could start."
                )
            var result: Result? = null
            var lastError: Exception? = null

            for ((index, attempt) in connectionAttempts.withIndex()) {
                try {
                    Log.i(
                        TAG,
                        "Probing stream recovery host candidate ${index + 1}/${connectionAttempts.size}"
                    )
                    val details = NvHTTP(
                        attempt.address,
                        attempt.stored?.httpsPort ?: 0,
                        hostIdentity.uniqueId,
                        attempt.stored?.serverCert,
                        cryptoProvider
                    ).getComputerDetails(true)
                    Log.i(
                        TAG,
                        "Discovered stream recovery host candidate ${index + 1}/${connectionAttempts.size}"
                    )

                    val resolvedComputer = resolveCurrentStoredComputer(hostStore, attempt.stored, details)
                    val serverCert = resolvedComputer?.serverCert
                    if (details.pairState != PairingManager.PairState.PAIRED || resolvedComputer == null ||
                        serverCert == null
                    ) {
                        result = sdkError(
                            SdkErrorCode.NOT_PAIRED,
                            "Computer ${details.name} has not been paired. Please open Skyport to pair before streaming."
                        )
                        continue
                    }
                    persistComputerDetails(hostStore, attempt.stored, details, session.host, attempt.address)
                    // If the output target was replaced while probing, this attempt is abandoned
                    // so the next one starts on the new surface.
                    if (session.outputTarget !== outputTarget) {
                        return sdkError(
                            SdkErrorCode.VIDEO_OUTPUT_NOT_SET,
                            "Video output target changed while stream recovery was being prepared."
                        )
                    }

                    Log.i(
                        TAG,
                        "Starting resumed connection for recovery host candidate ${index + 1}/${connectionAttempts.size}"
                    )
                    // Exceptions thrown by this start, such as from connection.start, are caught
                    // below, and the next candidate is tried.
                    return startConnectionSession(
                        host = session.host,
                        address = attempt.address,
                        port = resolvedComputer.httpsPort.takeIf { it > 0 } ?: details.httpsPort,
                        serverCert = serverCert,
                        app = copyApp(session.targetApp),
                        options = recoveryOptions,
                        outputTarget = outputTarget,
                        session = session,
                        notifyStarting = false
                    )
                } catch (error: UnsatisfiedLinkError) {
                    // A native library failure ends the whole recovery attempt. An earlier
                    // NOT_PAIRED result takes precedence over it.
                    return result ?: mapConnectionFailure(session.host, error)
                } catch (exception: Exception) {
                    lastError = exception
                }
            }

            return result ?: mapConnectionFailure(session.host, lastError)
        }
    }

    internal fun emitStreamState(state: StreamState) {
        // The state is recorded before listeners are notified, so startStream's duplicate-FAILED
        // check sees it even when no listener is set.
        lastEmittedStreamState = state
        engineEventListener?.onStreamState(state)
    }

    internal fun emitSessionStarted(launchTarget: String) {
        engineEventListener?.onSessionStarted(launchTarget)
    }

    private fun emitSessionEnded(terminationMessage: String) {
        engineEventListener?.onSessionEnded(terminationMessage)
    }

    /**
     * With message "Start failed", errorCode 5 and portFlags 0, the text is "Start failed
     * (errorCode=5)". A nonzero portFlags value appends the port list unless stringifying it
     * throws or yields nothing.
     */
    internal fun emitStreamFailureDiagnostic(message: String, portFlags: Int, errorCode: Int) {
        val unreachablePorts = if (portFlags != 0) {
            runCatching { MoonBridge.stringifyPortFlags(portFlags, ", ") }.getOrNull()?.trim()
        } else {
            null
        }
        val diagnostic = buildString {
            append(message)
            append(" (errorCode=")
            append(errorCode)
            append(')')
            if (!unreachablePorts.isNullOrEmpty()) {
                append("; unreachable ports: ")
                append(unreachablePorts)
            }
        }
        Log.w(TAG, diagnostic)
        engineEventListener?.onStderr(diagnostic)
    }

    internal fun buildConnectionAttempts(
        hostStore: HostStore,
        host: String
    ): List<ConnectionAttempt> {
        val storedAddresses = resolveStoredComputers(hostStore, host)
        // A linked set keeps insertion order and drops repeated addresses, for example a record
        // whose active and local addresses are the same.
        val candidates = linkedSetOf<ComputerDetails.AddressTuple>()
        val hostSpec = parseHostSpec(host.trim())

        if (hostSpec != null) {
            candidates += ComputerDetails.AddressTuple(hostSpec.host, hostSpec.port ?: 47989)
        }

        if (shouldUseStoredAddressFallback(host, hostSpec, storedAddresses)) {
            storedAddresses.forEach { stored ->
                storedAddresses(stored).forEach(candidates::add)
            }
        }

        // Only when no candidate was collected is the normalized raw host used with the default
        // port.
        if (candidates.isEmpty()) {
            candidates += ComputerDetails.AddressTuple(normalizeHost(host), hostSpec?.port ?: 47989)
        }
        return buildList {
            for (candidate in candidates) {
                val matchingStored = storedAddresses.filter { stored ->
                    hasMatchingAddress(stored, candidate)
                }
                // An address with no matching record gets a single unbound attempt. A matched
                // address gets one bound attempt per record, followed by an unbound one, so a
                // stale record cannot block an unbound probe.
                if (matchingStored.isEmpty()) {
                    add(ConnectionAttempt(candidate, null))
                    continue
                }
                for (stored in matchingStored) {
                    add(ConnectionAttempt(candidate, stored))
                }
                add(ConnectionAttempt(candidate, null))
            }
        }.distinct()
    }

    /**
     * UUID and name lookups run only when no port was given. Any record with an address equal to
     * the host, and to the port if one was given, is added as well. The result is in lookup order,
     * without duplicates.
     */
    private fun resolveStoredComputers(
        hostStore: HostStore,
        host: String
    ): List<ComputerDetails> {
        val matches = linkedSetOf<ComputerDetails>()
        val hostSpec = parseHostSpec(host.trim())
        if (hostSpec?.port == null) {
            hostStore.getComputerByUUID(host)?.let(matches::add)
            hostStore.getComputerByName(host)?.let(matches::add)
        }
        val normalizedHost = normalizeHost(host)
        hostStore.getAllComputers().forEach { computer ->
            storedAddresses(computer)
                .any { address -> matchesHostSpec(address, normalizedHost, hostSpec?.port) }
                .let { matched -> if (matched) matches += computer }
        }
        return matches.toList()
    }

    private fun shouldUseStoredAddressFallback(
        host: String,
        hostSpec: HostSpec?,
        storedAddresses: List<ComputerDetails>
    ): Boolean {
        if (hostSpec == null || storedAddresses.isEmpty() || hostSpec.port != null || isIpLiteral(hostSpec.host)) {
            return false
        }
        val normalizedHost = normalizeHost(host)
        val exactAddressMatch = storedAddresses.any { stored ->
            storedAddresses(stored).any { address ->
                matchesHostSpec(address, normalizedHost, null)
            }
        }
        if (exactAddressMatch) {
            return false
        }
        return storedAddresses.any { stored ->
            stored.uuid?.equals(host, ignoreCase = true) == true ||
                stored.name?.equals(host, ignoreCase = true) == true
        }
    }

    /**
     * Ports must be equal. Hosts are compared after normalizing and ignoring case, so
     * "[fe80::1]:47989" in storage matches candidate "fe80::1" on port 47989.
     */
    private fun hasMatchingAddress(
        details: ComputerDetails,
        candidate: ComputerDetails.AddressTuple
    ): Boolean {
        return storedAddresses(details).any { address ->
            address.port == candidate.port &&
                normalizeHost(address.address).equals(normalizeHost(candidate.address), ignoreCase = true)
        }
    }

    /**
     * The stored record for the observed UUID is refreshed, or the polled details are saved as a
     * new record when none is found. The address that answered becomes the active address before
     * the store is updated.
     */
    private fun persistComputerDetails(
        hostStore: HostStore,
        originalId: ComputerDetails?,
        polled: ComputerDetails,
        host: String,
        activeAddress: ComputerDetails.AddressTuple
    ) {
        val resolvedComputer = resolveCurrentStoredComputer(hostStore, originalId, polled) ?: polled
        resolvedComputer.update(polled)
        resolvedComputer.activeAddress = activeAddress
        maybeApplyManualAddress(resolvedComputer, host, activeAddress)
        hostStore.updateComputer(resolvedComputer)
        maybeDeleteStaleRecord(hostStore, originalId, resolvedComputer, host, activeAddress)
    }

    /**
     * The answering address is recorded as the manual address when the user typed a port or an IP
     * literal, or when the typed name equals the answering address.
     */
    private fun maybeApplyManualAddress(
        details: ComputerDetails,
        host: String,
        activeAddress: ComputerDetails.AddressTuple
    ) {
        val hostSpec = parseHostSpec(host.trim()) ?: return
        val matchesInput =
            hostSpec.port != null ||
                isIpLiteral(hostSpec.host) ||
                matchesHostSpec(activeAddress, hostSpec.host, hostSpec.port)
        if (matchesInput) {
            details.manualAddress = activeAddress
        }
    }

    /**
     * The original record is removed only when a machine with a different UUID answered at an
     * address the user typed with an explicit port, and the original record also lists that
     * address.
     */
    private fun maybeDeleteStaleRecord(
        hostStore: HostStore,
        originalId: ComputerDetails?,
        resolvedComputer: ComputerDetails,
        host: String,
        activeAddress: ComputerDetails.AddressTuple
    ) {
        if (originalId == null || originalId === resolvedComputer || originalId.uuid == resolvedComputer.uuid) {
            return
        }
        val hostSpec = parseHostSpec(host.trim()) ?: return
        if (hostSpec.port != null && hasMatchingAddress(originalId, activeAddress)) {
            hostStore.deleteComputer(originalId)
        }
    }

    /**
     * The store lookup by the UUID the host reported wins. Otherwise the original record is
     * returned only when its UUID equals the observed one, which includes both being null.
     */
    private fun resolveCurrentStoredComputer(
        hostStore: HostStore,
        originalId: ComputerDetails?,
        observed: ComputerDetails
    ): ComputerDetails? {
        if (!observed.uuid.isNullOrBlank()) {
            hostStore.getComputerByUUID(observed.uuid)?.let { return it }
        }
        return originalId?.takeIf { it.uuid == observed.uuid }
    }

    private fun matchesHostSpec(
        address: ComputerDetails.AddressTuple,
        normalizedHost: String,
        explicitPort: Int?
    ): Boolean {
        // A null explicitPort matches any port. The host comparison ignores case.
        return normalizeHost(address.address).equals(normalizedHost, ignoreCase = true) &&
            (explicitPort == null || address.port == explicitPort)
    }

    /**
     * The order fixes which addresses are probed first: active, manual, local, remote, then IPv6.
     * Null entries are skipped.
     */
    private fun storedAddresses(details: ComputerDetails): List<ComputerDetails.AddressTuple> {
        return listOfNotNull(
            details.activeAddress,
            details.manualAddress,
            details.localAddress,
            details.remoteAddress,
            details.ipv6Address
        )
    }

    private fun parseHostSpec(raw: String): HostSpec? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        if (value.startsWith("[") && value.contains("]")) {
            val endIndex = value.indexOf(']')
            val host = value.substring(1, endIndex)
            val remainder = value.substring(endIndex + 1)
            if (remainder.startsWith(":")) {
                return HostSpec(host, remainder.substring(1).toIntOrNull())
            }
            return HostSpec(host, null)
        }

        val firstColon = value.indexOf(':')
        val lastColon = value.lastIndexOf(':')
        return if (firstColon != -1 && firstColon == lastColon) {
            val host = value.substring(0, lastColon)
            val port = value.substring(lastColon + 1).toIntOrNull()
            if (host.isNotBlank() && port != null) HostSpec(host, port) else HostSpec(value, null)
        } else {
            HostSpec(value, null)
        }
    }

    private fun normalizeHost(value: String): String {
        // A blank input has no spec, so the trimmed value is returned as it is.
        return parseHostSpec(value)?.host ?: value.trim()
    }

    private fun isIpLiteral(host: String): Boolean {
        // Any colon counts as an IPv6 literal. parseHostSpec has already removed a single
        // host:port colon before this is called.
        return isIpv4Literal(host) || host.contains(":")
    }

    private fun isIpv4Literal(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() &&
                part.all(Char::isDigit) &&
                part.toIntOrNull()?.let { value -> value in 0..255 } == true
        }
    }

    private fun pairWithEmptyPlainCertRetry(
        http: NvHTTP,
        pm: PairingManager,
        pin: String
    ): PairingManager.PairState {
        // Up to five pair calls in total. Sleeps of 1, 2, 3 and 4 seconds before the retries add
        // up to 10 seconds of blocking. Server info is fetched fresh for each call.
        repeat(EMPTY_PLAIN_CERT_MAX_RETRIES + 1) { attempt ->
            if (attempt > 0) {
                Thread.sleep(attempt * EMPTY_PLAIN_CERT_RETRY_BACKOFF_MS)
            }

            val pairState = pm.pair(http.getServerInfo(true), pin)
            if (pairState != PairingManager.PairState.ALREADY_IN_PROGRESS) {
                return pairState
            }
        }
        return PairingManager.PairState.ALREADY_IN_PROGRESS
    }

    private fun copyApp(app: NvApp): NvApp {
        // Builds a new NvApp from only the name, id and HDR flag; no other fields of the source
        // are carried over.
        return NvApp(app.appName, app.appId, app.isHdrSupported)
    }

    private fun mapConnectionFailure(host: String, error: Throwable?): Result {
        // With no error, or any error that is neither a native library failure nor an HTTP
        // response error, the result is HOST_UNREACHABLE. The error message is preferred over the
        // generic text when one exists.
        if (error == null) {
            return sdkError(SdkErrorCode.HOST_UNREACHABLE, "Failed to connect to $host")
        }
        if (error is UnsatisfiedLinkError) {
            return sdkError(
                SdkErrorCode.NATIVE_LIBRARY_ERROR,
                error.message ?: SdkErrorCode.NATIVE_LIBRARY_ERROR.defaultMessage
            )
        }
        if (error is HostHttpResponseException) {
            return sdkError(
                SdkErrorCode.INTERNAL_ERROR,
                error.message ?: SdkErrorCode.INTERNAL_ERROR.defaultMessage
            )
        }
        return sdkError(SdkErrorCode.HOST_UNREACHABLE, error.message ?: "Failed to connect to $host")
    }

    /**
     * With no message given, the code's default message is used.
     */
    internal fun sdkError(code: SdkErrorCode, message: String = code.defaultMessage): Result {
        return Result.error(code, message)
    }

    /**
     * A null stored record means the probe runs with port 0 and no pinned certificate.
     */
    internal data class ConnectionAttempt(
        val address: ComputerDetails.AddressTuple,
        val stored: ComputerDetails?
    )

    /**
     * A null port means the user did not type one; callers then use the default port or stored
     * addresses.
     */
    internal data class HostSpec(
        val host: String,
        val port: Int?
    )

    /**
     * Kept across recovery so each reconnect uses the same host, app and options and can be
     * matched to its gate generation.
     */
    internal class ActiveStreamSession(
        val generation: Long,
        val host: String,
        val targetApp: NvApp,
        val options: StreamOptions,
        initialOutputTarget: VideoOutputTarget
    ) {
        @Volatile
        var outputTarget: VideoOutputTarget? = initialOutputTarget
    }

    companion object {
        /**
         * Must stay in line with the "30 seconds" wording in the timeout message built in
         * startConnectionSession.
         */
        private const val CONNECTION_START_TIMEOUT_SECONDS = 30L
        private const val EMPTY_PLAIN_CERT_MAX_RETRIES = 4
        private const val EMPTY_PLAIN_CERT_RETRY_BACKOFF_MS = 1000L
        private const val TAG = "MoonlightEngine"
    }
}
