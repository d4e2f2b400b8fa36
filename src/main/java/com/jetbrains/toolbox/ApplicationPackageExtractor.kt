/*
 * Unpacks a downloaded application package from a source file into an existing target directory,
 * choosing the method by the package type of the feed item. extract checks both paths and
 * dispatches on the type to a helper that runs an external tool through executeProcess, picking
 * the tool and its arguments by operating system. Some archive paths then flatten leading
 * directories with stripDirectories, which reads the same stripDirectories count from the item.
 * Every failure goes through errorResult, which never returns normally, so code after a failed
 * check does not run. The companion offers a plain zip extraction that needs no feed item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * The item supplies the package type, command, stripDirectories count, applicationType and build
 * that the helpers read.
 */
class ApplicationPackageExtractor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {

    /**
     * Canonical paths are resolved once at construction and passed as text arguments to every
     * external tool.
     */
    private val myNativeTargetDir = targetDir.canonicalPath
    private val myNativeSourcePath = sourceFile.canonicalPath

    fun extract() {
        Logger.debug(strings[0] + myNativeSourcePath + strings[1] + myNativeTargetDir)
        // extract never creates the target directory, so the caller must create it first.
        if (!targetDir.exists()) errorResult(strings[2] + myNativeTargetDir + strings[3])

        if (!sourceFile.exists()) {
            val name = sourceFile.name
            errorResult(strings[4] + name + strings[5])
        }

        // Types are compared by identity with ===, so each branch matches only these exact
        // instances.
        val type = item.`package`.type

        when {
            type === ApplicationPackageType.TarGz -> targz_execute()
            type === ApplicationPackageType.Zip -> zip_execute()
            type === ApplicationPackageType.Nsis -> nsis_extract_execute()
            type === ApplicationPackageType.Dmg -> dmg_execute()
            type === ApplicationPackageType.AppImage -> {
                // AppImage is copied under a generated name, marked executable for the owner only,
                // then renamed to the package command in the same directory.
                val exec = copyExecutable_execute()
                val f = File(exec)
                if (!f.setExecutable(true, true)) {
                    errorResult(strings[6] + f.name)
                }

                val newName = File(f.parent, item.`package`.command)

                if (!f.renameTo(newName)) {
                    errorResult(strings[7] + f.name + strings[8] + newName)
                }
            }
            // Run and Copy only copy the file, and the returned path is not used.
            type === ApplicationPackageType.Run || type === ApplicationPackageType.Copy -> copyExecutable_execute()

            else -> errorResult(strings[9] + type)
        }
    }

    fun targz_execute() {
        if (OS.isWindows()) {
            targz_execute_win32()
        } else {
            targz_execute_unix()
        }
    }

    fun targz_execute_unix() {
        // The strip count is passed to the tool only when it is positive; for example, a count of
        // 2 appends strings[12] + "2" as one extra argument.
        var args = listOf(strings[10], myNativeSourcePath, strings[11], myNativeTargetDir)
        val stripComponents = item.`package`.stripDirectories
        if (stripComponents > 0) {
            args = args + (strings[12] + stripComponents)
        }

        val executable = StandardPaths.findExecutable(strings[13])
        // If findExecutable returns null, the !! throws a NullPointerException before any process
        // starts.
        executable!!

        executeProcess(executable, args)
    }

    fun targz_execute_win32() {
        val sevenZip = locate_7z_win32()
        // Extraction takes two passes: the outer archive goes into a temporary directory, and the
        // single entry found there is then extracted into the target.
        val extractDir = Files.createTempDirectory(strings[14]).toFile()

        try {
            executeProcess(sevenZip, listOf("", strings[15], strings[16] + extractDir.canonicalPath, myNativeSourcePath))

            val listFiles = extractDir.list()
            // Any count other than one entry is an error, and the message lists whatever was
            // extracted.
            if (listFiles.size != 1) {
                errorResult(strings[17] + extractDir.list()?.joinToString(strings[63]))
            }

            val expandedDir = div(extractDir, listFiles.first())
            executeProcess(sevenZip, listOf("", strings[18], strings[19] + myNativeTargetDir, expandedDir.absolutePath))
        } finally {
            // The temporary directory is deleted whether or not either pass failed.
            extractDir.deleteRecursively()
        }
    }

    fun zip_execute() {
        if (OS.isWindows()) {
            sevenzip_execute_win32()
        } else {
            zip_execute_unix()
        }
        // Unlike the tar.gz path, zip extraction leaves stripping to stripDirectories, which runs
        // after either tool on both systems.
        stripDirectories()
    }

    fun zip_execute_unix() {
        val args = listOf(myNativeSourcePath, strings[23], myNativeTargetDir)

        // On Linux a tool bundled in applicationDir takes precedence; otherwise one is looked up,
        // and a failed lookup throws at the !!.
        if (OS.isLinux()) {
            val bundledExecutable = File(StandardPaths.applicationDir, strings[24])
            if (bundledExecutable.exists()) {
                executeProcess(bundledExecutable, args)
                return
            }
        }

        val executable = StandardPaths.findExecutable(strings[25])
        executable!!

        executeProcess(executable, args)
    }

    fun sevenzip_execute_win32() {
        val sevenZip = locate_7z_win32()
        executeProcess(sevenZip, listOf("", strings[26], strings[27] + myNativeTargetDir, myNativeSourcePath))
    }

    fun nsis_extract_execute() {
        // Runs only on Windows; after extraction, one named subdirectory of the target is removed
        // if present, and then directories are stripped.
        if (!OS.isWindows()) errorResult(strings[28])
        sevenzip_execute_win32()

        val extraDir = div(targetDir, strings[29])
        if (extraDir.exists()) {
            removeDirectoryRecursive(extraDir)
        }

        stripDirectories()
    }

    fun dmg_execute() {
        if (!OS.isMac()) errorResult(strings[30])

        // When the lookup finds nothing, a fixed path is used instead.
        val hdiutil = StandardPaths.findExecutable(strings[31]) ?: File(strings[32])

        val mountPoint = Files.createTempDirectory(strings[33]).toFile()

        try {
            val absolutePath = mountPoint.canonicalPath

            Logger.info(strings[34] + absolutePath)

            try {
                // An unmount is tried before mounting so that a leftover mount on the new
                // directory cannot block the attach.
                dmg_unmount(hdiutil, mountPoint)
            } catch (ignored: Throwable) {
                // a failed unmount before mounting is not an error
            }

            try {
                executeProcess(hdiutil, listOf(strings[35], strings[36], strings[37], strings[38], strings[39], strings[40], strings[41], mountPoint.canonicalPath, myNativeSourcePath))
            } catch (t: Throwable) {
                // A mount failure stops here, carrying the original throwable as the cause.
                errorResult(strings[42] + strings[64] + t.message, t)
            }

            dmg_executeWithMount(mountPoint)

        } finally {
            try {
                // The image is unmounted and the mount directory deleted even when the copy
                // failed.
                dmg_unmount(hdiutil, mountPoint)
            } catch (ignored: Throwable) {
                // a failed unmount hides no earlier error and keeps no mount directory
            }
            mountPoint.delete()
        }
    }

    fun dmg_unmount(hdiUtil: File, dir: File) {
        executeProcess(hdiUtil, listOf(strings[44], strings[45], dir.canonicalPath))
    }

    fun dmg_executeWithMount(mountedDir: File) {
        // The application is located inside the mounted image and copied as a whole directory into
        // the target.
        val applicationDirectory = getMacAppUnderDirectory(mountedDir)

        val copyTool = StandardPaths.findExecutable(strings[46]) ?: File(strings[47])

        val errorMessage = strings[48]

        try {
            executeProcess(copyTool, listOf(strings[49], applicationDirectory.absolutePath, myNativeTargetDir))
        } catch (t: Throwable) {
            // Copy failures are reported with the tool's message and the original throwable.
            errorResult(errorMessage + strings[50] + t.message, t)
        }
    }

    // Moves the contents of each top-level directory one level up, once per stripped level
    fun stripDirectories() {
        // A count of zero or less leaves the target untouched. Example: with a count of 1 and a
        // target holding only app/bin, one pass moves bin into the target and deletes app.
        val stripComponents = item.`package`.stripDirectories
        if (stripComponents <= 0) return

        repeat(stripComponents) {
            (targetDir.listFiles() ?: return).forEach {
                if (it.isDirectory) {
                    (it.listFiles() ?: return).forEach { children ->
                        moveFile(children, div(targetDir, children.name))
                    }
                    // A failed delete is only logged, so extraction still counts as successful.
                    if (!it.deleteRecursively()) {
                        Logger.error(strings[51] + it)
                    }
                    return@forEach
                }

                moveFile(it, div(targetDir, it.name))
            }
        }
    }

    fun copyExecutable_execute() = let {
        // The file name is applicationType followed by build, plus a suffix on Windows; for
        // example, type X with build 123 gives X123.
        val target = div(targetDir, item.applicationType.toString() + "" + item.build + (if (OS.isWindows()) strings[62] else ""))
        Logger.debug(strings[52] + target)
        val errorMessage = strings[53]
        try {
            // Overwrite is false, so an existing file with that name makes the copy fail and ends
            // in errorResult.
            sourceFile.copyTo(target, false)
            target.absolutePath
        } catch (t: Throwable) {
            errorResult(errorMessage + target)
        }
    }

    companion object {
        /**
         * Follows the same tool choice as zip_execute for the given files, but never strips
         * directories.
         */
        fun extractZip(sourceFile: File, targetDir: File) {
            if (OS.isWindows()) {
                val sevenZip = locate_7z_win32()

                executeProcess(sevenZip, listOf("", strings[54], strings[55] + targetDir.canonicalPath, sourceFile.canonicalPath))
                return
            }

            val args = listOf(sourceFile.canonicalPath, strings[56], targetDir.canonicalPath)

            if (OS.isLinux()) {
                val bundledExecutable = File(StandardPaths.applicationDir, strings[57])
                if (bundledExecutable.exists()) {
                    executeProcess(bundledExecutable, args)
                    return
                }
            }

            val executable = StandardPaths.findExecutable(strings[58])
            executable!!
            executeProcess(executable, args)
        }

        private fun executeProcess(path: File, arguments: List<String>) {
            Processes.executeProcessAndWait(path, arguments)
        }

        /**
         * Checks applicationDir first, then a directory named by a system property; because the
         * function must return a File, errorResult here cannot return normally.
         */
        private fun locate_7z_win32(): File {
            val file = File(StandardPaths.applicationDir, strings[59])
            if (file.exists()) return file

            val installedFile = File(System.getProperty(strings[65]), strings[60])
            if (installedFile.exists()) return installedFile

            errorResult(strings[61])
        }
        /**
         * Messages, tool names and arguments are read from this array by fixed index, so moving or
         * removing an entry changes the text used at every index after it.
         */
        private val strings = arrayOf("ORSEz", "\u0007F6)4N\"s", "MbOrr/#\u00059:b~e*l/0", "|;>f_g[", " \"\"ta\".||\\", "kbMwq*/n$:\$c~', <", "A<C#0", "0u4<KD", "D0pl#<|e~!qd", "\u0002ij+[_{|lCAul/OV", "!/.u0>,\u001f0{aw`<};\u0019$&1n ?", "~\bA0s,\u0016>g\u0000,~x/w#cn", " !6d'(,/- ", "\\2\\Lbdp.p-\"p", "A;\\#\\p2", "uq',\u0004\u0005\u0017& ||emcxc{}", " .#\u00068\u00012%$\u0002.>#G", "5%`ssk``", "&(lymmtrw", "561% %\u001a-8ku?t2x", "M;v:x8}y~9#0a2N{m00:,|d.*w4l", " <)eZyp|X", ";,ll\u0001\u000b", "ecj5m. %f>!", "(g5-e6a/d#7", "iisL_irn/.z", "2XOG٥ݵٰݙݝݬݙݲ٫ݵۼۼצݻۧٶۼ", "Z[YJ\u0012\u0013\u0002,9;", "q","+\$n|a\"`ipZ", "<71{mc+4(ww!vwf-{\u007f", "<\u00174}.5G1'`D\u001d \u001a 5", "xvzhyuatz", "{yrl2#yxnu#'`/!", "UL.ya}bglpTnm}yashybeuh", "<#\u000c0u1-1'ac#cm", " i~'![wk}ttk", "chz0jj%\"/A73~:;`!!|M", "M?\bkg~#o2!{!v\u007fy{|", "\u0001gh*\"q\u000b&%,vVL", "gprdS`Wna(!*Y7[", "r336-%bl", "!\u0001-, 6&$\u0004}0~&y", "5d`ts`U7*)", "Bg``ibc", ")  &]/Y7p6\u0002", "<Z[iZ\t\u0002'", "2v'*~/rs277*|M", "'#!\u0005<$0-v", "@8!>u!#>ihq|o$|jx", "e|?'J=f\u0010q3wpy&$", " 0|a4+p\u000fs\u001efu", "!,cg}`}sw", "aqn\$ULi`", "fwo&|=-oxdpq`x[yml", "sym\$t ;'{ziG{gxh|E", "Oqho&o'4f\u000b_4lmLzp%<`__", "<bjoWd\u0010xp\u0004}cz6fki19// :i%\u0004", "\u1f37rz\"quH1v0cu~nP{z(m&&-k9&8ab,  ", "", "", "", "", "", "", "", "6l5'9emR'6d;-3a>/,a&/0.5uh3 4#$;maj", "?;$$5?Cqf7-#hm","ieab(emm)a> ;&=`", "", "", "","","", "(c|,~;&F/c:\$Vwp#ju\"zud`m4Tu{u]]}QK ?g}uUG","\u000289>s%||4bFv`X\u0017>4d=?7D".toString())
    }
}
