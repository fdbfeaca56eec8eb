package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Handles one ProxyNode per call. refreshForwards is a String captured once. Every other capture
 * is a shared MutableState, so the callee sees current values rather than construction-time ones.
 */
class LuminLiteLambda26(
  val `$store`: LocalStore,
  val `$ctx`: Context,
  val `$fwds`: MutableState<List<PortFwd>?>,
  val `$fwdError`: MutableState<String?>,
  val `$scope`: CoroutineScope,
  val `$fwdBusy`: MutableState<String?>,
  val refreshForwards: String,
  val `$proxies`: MutableState<List<ProxyRow>?>,
  val `$openUrl`: MutableState<String?>,
  val `$proxyRules`: MutableState<List<ProxyRuleRow>?>,
  val `$proxyDirty`: MutableState<Boolean>,
  val `$_proxyPushing_`: MutableState<Boolean>,
  val `$proxyPushMsg`: MutableState<String?>,
  val `$proxyInbounds`: MutableState<List<ProxyInboundRow>?>,
  val `$showAddInbound`: MutableState<Boolean>,
  val `$proxyKinds`: MutableState<List<String>?>,
  val `$editInbound`: MutableState<ProxyInboundRow?>,
  val `$showAddProxy`: MutableState<Boolean>,
  val `$editProxy`: MutableState<ProxyRow?>,
) : Function1<ProxyNode, Unit> {
  override fun invoke(p1: ProxyNode) {
    // `$fwdError`, `$fwdBusy`, `$openUrl` and `$proxyPushMsg` share the type
    // MutableState<String?>. A reordering here compiles silently, so keep this list aligned with
    // luminLiteLambda26.
    luminLiteLambda26(`$store`, `$ctx`, `$fwds`, `$fwdError`, `$scope`, `$fwdBusy`, refreshForwards, `$proxies`, `$openUrl`, `$proxyRules`, `$proxyDirty`, `$_proxyPushing_`, `$proxyPushMsg`, `$proxyInbounds`, `$showAddInbound`, `$proxyKinds`, `$editInbound`, `$showAddProxy`, `$editProxy`, p1,)
  }
}
