// Stand-in for the Expo runtime's module definition DSL: Name, AsyncFunction (one to three arguments
// and the promise) and OnDestroy, gathered for the host, which calls a function by its name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val nom: String,
  val fonctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val destructions: List<() -> Unit>
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var nom = ""
  private val fonctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val destructions = mutableListOf<() -> Unit>()

  fun Name(nom: String) {
    this.nom = nom
  }

  fun <A> AsyncFunction(nom: String, corps: (A, Promise) -> Unit) {
    fonctions[nom] = { args, promesse -> corps(args[0] as A, promesse) }
  }

  fun <A, B> AsyncFunction(nom: String, corps: (A, B, Promise) -> Unit) {
    fonctions[nom] = { args, promesse -> corps(args[0] as A, args[1] as B, promesse) }
  }

  fun <A, B, C> AsyncFunction(nom: String, corps: (A, B, C, Promise) -> Unit) {
    fonctions[nom] = { args, promesse -> corps(args[0] as A, args[1] as B, args[2] as C, promesse) }
  }

  fun OnDestroy(corps: () -> Unit) {
    destructions += corps
  }

  fun construire() = ModuleDefinitionData(nom, fonctions, destructions)
}

@Suppress("FunctionName")
fun ModuleDefinition(bloc: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(bloc).construire()
