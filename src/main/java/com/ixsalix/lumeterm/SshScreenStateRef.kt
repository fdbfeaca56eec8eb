package com.ixsalix.lumeterm

/**
 * 保存当前的终端与 shell 引用，供 `onDispose` 读取。
 */
class SshScreenStateRef {
    /**
     * dispose sets both to null when leaving the page.
     */
    var terminal: TermuxTerminalSurface? = null
    var shell: SshShellSession? = null
}
