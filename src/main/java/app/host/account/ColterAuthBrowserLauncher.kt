/*
 * Opens an authorization URL in a browser. open first rejects any URL that is not absolute http or
 * https with a host and no user info. It then builds a Chrome command line for an incognito
 * session in a dedicated profile directory, and launch runs it through a ProcessRunner. launch
 * uses the macOS open command only when Chrome is not executable. profileHasActiveBrowser decides
 * whether a new window is requested, by checking that the process behind Chrome's lock was started
 * with this profile. The default runner counts a process still running after 1.5 seconds as
 * success.
 */
package app.host.account

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit

object ColterAuthBrowserLauncher {
    fun interface ProcessRunner {
        fun run(arguments: List<String>): Int
    }

    sealed interface Result {
        data object Opened : Result
        data object Unavailable : Result
    }

    const val CHROME_EXECUTABLE = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"
    const val MACOS_OPEN_EXECUTABLE = "/usr/bin/open"
    const val USER_DATA_DIR_FLAG = "--user-data-dir"
    const val INCOGNITO_FLAG = "--incognito"
    const val NEW_WINDOW_FLAG = "--new-window"
    const val NO_FIRST_RUN_FLAG = "--no-first-run"
    const val NO_DEFAULT_BROWSER_CHECK_FLAG = "--no-default-browser-check"
    const val PROFILE_DIR_NAME = "auth-browser-profile"
    const val SINGLETON_LOCK_NAME = "SingletonLock"

    /**
     * Start failures and interrupts become -1, which launch turns into Unavailable; after an
     * interrupt, the thread's interrupt flag is set again before returning.
     */
    private val defaultRunner = ProcessRunner { arguments ->
        try {
            val process = ProcessBuilder(arguments)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            startedProcessResult(process)
        } catch (_: IOException) {
            -1
        } catch (_: SecurityException) {
            -1
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            -1
        }
    }

    /**
     * A process still alive after 1,500 ms counts as launched (0); one that exits sooner reports
     * its own code, so an exit of 1 becomes Unavailable.
     */
    internal fun startedProcessResult(process: Process): Int =
        if (process.waitFor(1_500, TimeUnit.MILLISECONDS)) process.exitValue() else 0

    /**
     * Uses the per-user Application Support folder when APP_DATA_DIR is unset; the path is made
     * absolute so it matches the flag compared in profileHasActiveBrowser.
     */
    fun profileDirectory(appDataDir: String? = System.getenv("APP_DATA_DIR")): String =
        File(appDataDir ?: defaultDataDir(), PROFILE_DIR_NAME).absolutePath

    /** Builds a Chrome invocation for an authorization URL. */
    fun arguments(
        authorizationUrl: String,
        profileDir: String = profileDirectory(),
        chromeExecutable: String = CHROME_EXECUTABLE,
        reuseExistingWindow: Boolean = false,
    ): List<String> {
        return buildList {
            add(chromeExecutable)
            add("$USER_DATA_DIR_FLAG=$profileDir")
            add(NO_FIRST_RUN_FLAG)
            add(NO_DEFAULT_BROWSER_CHECK_FLAG)
            add(INCOGNITO_FLAG)
            // The new-window flag is left out when a browser is already running with this profile.
            if (!reuseExistingWindow) {
                add(NEW_WINDOW_FLAG)
            }
            add(authorizationUrl)
        }
    }

    fun fallbackArguments(
        authorizationUrl: String,
        openExecutable: String = MACOS_OPEN_EXECUTABLE,
    ): List<String> = listOf(openExecutable, authorizationUrl)

    internal fun isSafeBrowserUrl(url: String): Boolean {
        // A leading dash would be read by Chrome as a flag, so such strings are refused before
        // parsing, as are control characters.
        if (url.isBlank() || url.startsWith("-") || url.any { it.isISOControl() }) return false
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return false
        }
        return uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null
    }

    fun open(
        authorizationUrl: String,
        runner: ProcessRunner = defaultRunner,
        chromeExecutable: String = CHROME_EXECUTABLE,
        fallbackOpenExecutable: String = MACOS_OPEN_EXECUTABLE,
    ): Result {
        if (!isSafeBrowserUrl(authorizationUrl)) return Result.Unavailable
        val profileDir = profileDirectory()
        val openedArguments = arguments(
            authorizationUrl = authorizationUrl,
            profileDir = profileDir,
            chromeExecutable = chromeExecutable,
            reuseExistingWindow = profileHasActiveBrowser(profileDir),
        )
        return launch(
            authorizationUrl = authorizationUrl,
            arguments = openedArguments,
            runner = runner,
            chromeExecutable = chromeExecutable,
            fallbackOpenExecutable = fallbackOpenExecutable,
        )
    }

    private fun launch(
        authorizationUrl: String,
        arguments: List<String>,
        runner: ProcessRunner,
        chromeExecutable: String,
        fallbackOpenExecutable: String,
    ): Result {
        // Chrome takes precedence, and its exit result alone decides; a failed Chrome launch does
        // not fall back to open.
        if (File(chromeExecutable).canExecute()) {
            return if (runner.run(arguments) == 0) Result.Opened else Result.Unavailable
        }
        if (File(fallbackOpenExecutable).canExecute()) {
            return if (runner.run(fallbackArguments(authorizationUrl, fallbackOpenExecutable)) == 0) {
                Result.Opened
            } else {
                Result.Unavailable
            }
        }
        return Result.Unavailable
    }

    /**
     * Checks whether Chrome's profile lock points to a running process that was
     * started with this profile directory.
     */
    internal fun profileHasActiveBrowser(
        profileDir: String,
        processArguments: (Long) -> List<String>? = ::runningProcessArguments,
    ): Boolean {
        val lock = Path.of(profileDir, SINGLETON_LOCK_NAME)
        // The lock is a symlink whose target name ends in "-<pid>"; any missing link or unparsable
        // target means no active browser.
        if (!Files.isSymbolicLink(lock)) return false
        val ownerPid = try {
            Files.readSymbolicLink(lock).fileName.toString()
                .substringAfterLast('-')
                .toLong()
        } catch (_: Throwable) {
            return false
        }
        val expectedProfileArgument = "$USER_DATA_DIR_FLAG=${File(profileDir).absolutePath}"
        // A stale lock whose pid now belongs to another program lacks this exact flag, so the
        // check returns false.
        return processArguments(ownerPid)?.contains(expectedProfileArgument) == true
    }

    /**
     * Returns null when the process is gone, has exited, or its arguments are not available.
     */
    private fun runningProcessArguments(pid: Long): List<String>? {
        val process = ProcessHandle.of(pid).orElse(null) ?: return null
        if (!process.isAlive) return null
        return process.info().arguments().orElse(null)?.toList()
    }

    private fun defaultDataDir(): String =
        File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath
}
