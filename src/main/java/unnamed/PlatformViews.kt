package unnamed

/** Creates platform views and forwards each view's input and messages to its controller. */
interface PlatformViewsHandler {
    fun getTextureId(request: PlatformViewRequest): Long

    fun createPlatformView(request: PlatformViewRequest)

    fun dispatchTouch(request: PlatformViewRequest)

    fun setEnabled(z: Boolean)

    fun isGestureEnabled(i: Int): Boolean

    fun onViewFocus(i: Int)

    fun dispatchMessage(message: ViewMessage, callback: ResultCallback?)

    fun dispatchPointerHover(i: Int)

    fun dispatchPointerScroll(i: Int, d: Double, d2: Double)

    fun dispatchPointerButton(i: Int, i3: Int)

    fun dispatchKeyEvent(j: Long, i: Int)

    fun dispatchViewStateChange(i: Int)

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
