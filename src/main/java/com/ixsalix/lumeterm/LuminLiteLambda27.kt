package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same ProxyNode input as LuminLiteLambda26 but captures `$showAddForward` instead of
 * `$fwds`, in a different order. The two classes are not interchangeable.
 */
class LuminLiteLambda27(
  val `$store`: LocalStore,
  val `$ctx`: Context,
  val `$openUrl`: MutableState<String?>,
  val `$showAddForward`: MutableState<Boolean>,
  val `$fwdBusy`: MutableState<String?>,
  val `$scope`: CoroutineScope,
  val `$fwdError`: MutableState<String?>,
  val refreshForwards: String,
  val `$proxies`: MutableState<List<ProxyRow>?>,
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
    // The Boolean states `$proxyDirty`, `$_proxyPushing_`, `$showAddInbound` and `$showAddProxy`
    // sit close together. Only the callee's parameter order, not the compiler, catches a swap.
    luminLiteLambda27(`$store`, `$ctx`, `$openUrl`, `$showAddForward`, `$fwdBusy`, `$scope`, `$fwdError`, refreshForwards, `$proxies`, `$proxyRules`, `$proxyDirty`, `$_proxyPushing_`, `$proxyPushMsg`, `$proxyInbounds`, `$showAddInbound`, `$proxyKinds`, `$editInbound`, `$showAddProxy`, `$editProxy`, p1,)
  }
}
