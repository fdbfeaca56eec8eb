package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Receives a nullable String and a Boolean per call and passes both, in that order, after all
 * captures. A null first argument reaches luminLiteLambda30 unchanged.
 */
class LuminLiteLambda30(
  val `$store`: LocalStore,
  val `$probeTesting`: MutableState<Boolean>,
  val `$scope`: CoroutineScope,
  val testPortLatency: String,
  val `$fwdSocks`: MutableState<Boolean>,
  val `$editFwd`: MutableState<PortFwd?>,
  val `$fwdFrom`: MutableState<String>,
  val `$fwdBusy`: MutableState<String?>,
  val `$fwdError`: MutableState<String?>,
  val `$proxies`: MutableState<List<ProxyRow>?>,
  val `$openUrl`: MutableState<String?>,
  val `$proxyRules`: MutableState<List<ProxyRuleRow>?>,
  val `$proxyDirty`: MutableState<Boolean>,
  val `$_proxyPushing_`: MutableState<Boolean>,
  val `$ctx`: Context,
  val `$proxyPushMsg`: MutableState<String?>,
  val `$proxyInbounds`: MutableState<List<ProxyInboundRow>?>,
  val `$showAddInbound`: MutableState<Boolean>,
  val `$proxyKinds`: MutableState<List<String>?>,
): Function2<String?, Boolean, Unit> {
  /**
   * testPortLatency is a plain String fixed at construction, unlike the MutableState captures,
   * which reflect any writes made after this object was built.
   */
  override fun invoke(p1: String?, p2: Boolean) = luminLiteLambda30(`$store`, `$probeTesting`, `$scope`, testPortLatency, `$fwdSocks`, `$editFwd`, `$fwdFrom`, `$fwdBusy`, `$fwdError`, `$proxies`, `$openUrl`, `$proxyRules`, `$proxyDirty`, `$_proxyPushing_`, `$ctx`, `$proxyPushMsg`, `$proxyInbounds`, `$showAddInbound`, `$proxyKinds`, p1, p2)
}
