// Stand-in for the Expo runtime's Promise (the host, React Native, is not rebuilt): it keeps the
// first value or error that a module gives, for the host to read.
package expo.modules.kotlin

class Promise {
  @Volatile var reglee = false
    private set
  var valeur: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  @Synchronized fun resolve(valeur: Any?) {
    if (reglee) return
    this.valeur = valeur
    reglee = true
  }

  @Synchronized fun reject(code: String, message: String?, cause: Throwable?) {
    if (reglee) return
    this.code = code
    this.message = message
    reglee = true
  }
}
