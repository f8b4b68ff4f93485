/*
 * Loads the gojni native library once per process and records success in the shared loaded flag.
 * The companion's init block tries System.loadLibrary the first time the companion is touched.
 * loadNativeLibrary returns early if that worked; otherwise it retries by name and, when given a
 * context, falls back to loading libgojni.so by absolute path from app-private directories.
 * Failures are logged and reported as false rather than thrown, so callers must check the result
 * before using native code.
 */
package org.veltevio.android.utils

import android.content.Context
import android.os.Build
import java.io.File
import timber.log.Timber

/**
 * Inicializador da biblioteca Go para garantir que a biblioteca nativa seja carregada
 * antes de qualquer tentativa de acesso
 */
class GoLibraryInitializer {

    companion object {

        /**
         * Shared by the init block and both loaders; it is only ever set to true and never reset.
         */
        private var loaded = false

        // Tentar carregar a biblioteca diretamente no companion object
        init {
            try {
                System.loadLibrary("gojni")
                loaded = true
            } catch (e: UnsatisfiedLinkError) {
                // Catching the error here keeps companion initialization from failing, which would
                // otherwise make every later access to the companion throw.
                Timber.e("Erro ao carregar biblioteca gojni no inicializador: ${e.message}")
                // Não continuar a falhar aqui, vamos tentar nos outros métodos de inicialização
            }
        }

        /**
         * Carrega a biblioteca nativa Go
         * @param context Contexto da aplicação (opcional, para tentar carregar de arquivos)
         */
        fun loadNativeLibrary(context: Context? = null): Boolean {
            // Se já carregada, retornar true
            if (loaded) return true

            // Método 1: Carregar diretamente o nome da biblioteca (forma mais recomendada)
            return try {
                System.loadLibrary("gojni")
                loaded = true
                true
            } catch (e: UnsatisfiedLinkError) {
                // Método 2: Se temos um contexto, tentar carregar de arquivos
                if (context != null) {
                    try {
                        // On API 23 and above the whole candidate list is tried; below it only
                        // filesDir/native_libs is checked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Tentar carregar de vários possíveis diretórios
                            loadFromCandidateDirs(context)
                            // loadFromCandidateDirs returns Unit, so success is read back from the
                            // loaded flag it sets.
                            if (loaded) return true
                        } else {
                            // Para Android < 6.0, verificar primeiro o diretório padrão
                            val nativeLibDir = File(context.filesDir, "native_libs")
                            if (nativeLibDir.exists()) {
                                val libFile = File(nativeLibDir, "libgojni.so")
                                if (libFile.exists() && libFile.length() > 0) {
                                    System.load(libFile.absolutePath)
                                    loaded = true
                                    return true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Erro ao tentar métodos alternativos: ${e.message}")
                    }
                }

                // Reached when loading by name failed and no fallback succeeded, including when
                // context is null.
                false
            }
        }

        /**
         * Tenta carregar a biblioteca de diretórios alternativos
         */
        fun loadFromCandidateDirs(context: Context) {
            // Lista de possíveis diretórios onde a biblioteca pode estar
            val candidateDirs = listOf(
                File(context.filesDir, "native_libs"),
                File(context.filesDir, "app_libs"),
                File(context.filesDir, "libs"),
                File(context.applicationInfo.nativeLibraryDir)
            )

            // Directories are tried in list order and the first file that loads wins; a failed
            // load is logged and the next directory is tried.
            for (dir in candidateDirs) {
                if (dir.exists() && dir.isDirectory) {
                    val libFile = File(dir, "libgojni.so")
                    if (libFile.exists() && libFile.length() > 0) {
                        try {
                            System.load(libFile.absolutePath)
                            loaded = true
                            Timber.d("Biblioteca carregada de: ${libFile.absolutePath}")
                            return
                        } catch (e: UnsatisfiedLinkError) {
                            Timber.e("Falha ao carregar de ${libFile.absolutePath}: ${e.message}")
                        }
                    }
                }
            }
        }
    }
}
