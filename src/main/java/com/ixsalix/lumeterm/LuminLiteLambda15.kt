package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Runs luminLiteLambda15 with no arguments, using only captured values. Each MutableState is
 * shared with its creator, so writes made during the call show up in the caller's state.
 */
class LuminLiteLambda15(
  val `$store`: LocalStore,
  val `$treeJson`: MutableState<FileNode?>,
  val `$dir`: MutableState<FileDir?>,
  val `$storePath`: MutableState<String>,
  val `$header`: MutableState<ScreenHeader?>,
  val `$view`: MutableState<String>,
  val `$session`: MutableState<SessionTab?>,
  val `$tab`: MutableState<Int>,
  val `$filePath`: MutableState<String>,
  val `$ctx`: Context,
  val `$path`: MutableState<String>,
  val `$serverPort`: MutableState<Int>,
) : Function0<Unit> {
  override fun invoke() {
    luminLiteLambda15(`$store`, `$treeJson`, `$dir`, `$storePath`, `$header`, `$view`, `$session`, `$tab`, `$filePath`, `$ctx`, `$path`, `$serverPort`)
  }
}
