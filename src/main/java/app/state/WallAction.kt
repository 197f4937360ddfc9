package app.state

/** What the orchestrator page asks of the content on show: the back key's meaning, or closing. */
sealed class WallAction {
    object CloseAction : WallAction()
    object AbandonAction : WallAction()
    object CloseWebViewAction : WallAction()
}
