package app.zenberex.shell.security

/**
 * 面向调用方暴露的成员候选页。
 *
 * 普通客户端必须继续分页直到 [complete] 为真，才能把候选成员集合视为完整。
 */
data class NativeDiscoveryMembers(
    val accounts: List<String>,
    val next: String?,
    val complete: Boolean,
)
