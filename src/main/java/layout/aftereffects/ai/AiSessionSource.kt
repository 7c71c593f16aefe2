package layout.aftereffects.ai

/** A source of the signed-in user's session on the AI server (LoginSessionProvider.currentSession). */
interface AiSessionSource
