/*
 * Turns a descriptor into a no-argument callback that hands it to the handler.
 */
package dev.qualatia.companion.app.ui

private fun PlanAgentDescriptor.selectAction(onSelectPlanAgent: (PlanAgentDescriptor) -> Unit): () -> Unit {
  return { onSelectPlanAgent(this) }
}
