/*
 * Delivery is posted to the main looper; whichever listener is set when it runs gets the event,
 * and with none set the event is dropped.
 */
package com.solvazo.app

import android.os.Handler
import android.os.Looper

/** 把服务的事件（startup、shutdown、error:…、quota:…、revoked）交给界面，在主线程上。 */
object VpnBridge {

  /** 界面的监听器，由 [MainActivity] 设置。 */
  @Volatile var listener: ((String) -> Unit)? = null

  fun emit(event: String) {
    Handler(Looper.getMainLooper()).post { listener?.invoke(event) }
  }
}
