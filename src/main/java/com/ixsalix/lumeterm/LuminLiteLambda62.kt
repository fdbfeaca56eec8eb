package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Receives a Connection and a Boolean per call and passes them last. reconnectSession is a String
 * fixed at construction; the other captures are shared MutableState holders.
 */
class LuminLiteLambda62(
  val `$store`: LocalStore,
  val `$header`: MutableState<ScreenHeader?>,
  val `$hostView`: MutableState<Int>,
  val `$scope`: CoroutineScope,
  val `$session`: MutableState<SessionTab?>,
  val reconnectSession: String,
  val `$spKey`: MutableState<Int>,
  val `$spAuthErr`: MutableState<Boolean>,
  val `$spMenu`: MutableState<Boolean>,
  val `$spPw`: MutableState<String>,
  val `$path`: MutableState<String>,
  val `$treeJson`: MutableState<FileNode?>,
  val `$dir`: MutableState<FileDir?>,
  val `$fpMenu`: MutableState<String?>,
  val `$ctx`: Context,
  val `$fpRename`: MutableState<String?>,
  val `$fpName`: MutableState<String>,
  val `$fpDel`: MutableState<String?>,
  val `$fpBusy`: MutableState<Boolean>,
): Function2<Connection, Boolean, Unit> {
  /**
   * `$hostView` and `$spKey` are both MutableState<Int>, so a misordered call would compile yet
   * write the wrong state.
   */
  override fun invoke(p1: Connection, p2: Boolean) = luminLiteLambda62(`$store`, `$header`, `$hostView`, `$scope`, `$session`, reconnectSession, `$spKey`, `$spAuthErr`, `$spMenu`, `$spPw`, `$path`, `$treeJson`, `$dir`, `$fpMenu`, `$ctx`, `$fpRename`, `$fpName`, `$fpDel`, `$fpBusy`, p1, p2)
}
