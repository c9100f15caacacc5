package unnamed

/** Creates platform views and forwards each view's input and messages to its controller. */
interface PlatformViewsHandler {
    fun getTextureId(request: PlatformViewRequest): Long

    fun createPlatformView(request: PlatformViewRequest)

    fun dispatchTouch(request: PlatformViewRequest)

    fun setEnabled(enabled: Boolean)

    fun isGestureEnabled(viewId: Int): Boolean

    fun onViewFocus(viewId: Int)

    fun dispatchMessage(message: ViewMessage, callback: ResultCallback?)

    fun dispatchPointerHover(viewId: Int)

    fun dispatchPointerScroll(viewId: Int, dx: Double, dy: Double)

    fun dispatchPointerButton(viewId: Int, button: Int)

    fun dispatchKeyEvent(event: Long, viewId: Int)

    fun dispatchViewStateChange(viewId: Int)

    fun dispatchSemanticsAction(action: SemanticsActionRequest)

    fun isSurfaceControlEnabled(): Boolean
}

/** The accessibility and event side of the platform views. */
interface PlatformViewsDelegate {
    fun setViewCallback(bridge: io.flutter.view.b?)

    fun flushPendingEvents()
}

class PlatformViewRequest(@JvmField val viewId: Int, @JvmField val viewType: String?)

class ViewMessage(@JvmField val viewId: Int)

class SemanticsActionRequest(@JvmField val viewId: Int)

class ValueHolder(@JvmField var value: Any?)

/** Receives the answer to a view message. */
interface ResultCallback
