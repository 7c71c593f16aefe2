package com.sellelix.videoae.harness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.utils.FileUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import app.config.MakerHub
import app.goods.GoodsManageLocator
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import layout.ae.goods.template.AETemplateItem
import app.catalog.MediaDownloader
import app.publish.AETemplateUseLauncher
import app.publish.TemplateUseHelper

/**
 * 广播触发: 在 app 内拉热榜模版列表 -> 走 createShareCode(decpwd) + MediaDownloader 下载模版包
 * -> 用 decpwd 经 copyFileToRootIfNeed 平铺出素材 -> 拷贝到 render_harness/corpus/<resId>.
 *
 * 触发:
 *   am broadcast -n <pkg>/com.sellelix.videoae.harness.HotCorpusDownloadReceiver --ei topN 10 \
 *     --ei listCount 200 --ez admin true [--es resId <resId>] [--ez open true]
 * 看 log:  adb logcat -s TplDownload:E
 *   - DOWNLOADED i/N res=... dir=/storage/.../render_harness/corpus/<resId>
 *   - CORPUS <dir>           (汇总清单)
 *   - MANIFEST <path>        (corpus_manifest.txt, 含所有已下载模版目录路径, 逐行)
 *
 * --es resId 指定 id => 只拉该模版; 不指定 => 热榜排名前 topN.
 * --ez open true => 下载完成后打开该 resId 的模版 (默认 open=false, 只下载).
 */
class HotCorpusDownloadReceiver : BroadcastReceiver() {

    /**
     * 同步下载单个模版包并用 decpwd 平铺出素材. 返回模版目录(须含 filedbs 或 workstate),
     * 失败返回 null. 阻塞, 须在工作线程调.
     */
    fun downloadTemplate(ctx: Context, aitem: AETemplateItem, admin: Boolean): String? {
        try {
            // 1) 拿 decpwd
            val latch = CountDownLatch(1)
            val pwdRef = Ref.ObjectRef<String?>()
            GoodsManageLocator.getGoodsManage().createShareCode(aitem.resId, admin) {
                if (it != null && it.isOk) pwdRef.element = it.value
                latch.countDown()
            }
            if (!latch.await(40, TimeUnit.SECONDS)) {
                AppLogger.error("TplDownload", "decpwd timeout ${aitem.resId}"); return null
            }
            val decpwd = pwdRef.element
            if (decpwd.isNullOrEmpty()) {
                // 拿不到 decpwd => 该模版不可用, 跳过.
                AppLogger.error("TplDownload", "no decode pwd (paid/not owned) ${aitem.resId}"); return null
            }

            // 2) 下载模版包到 importPath, 本地已有的文件直接记为完成
            val importPath = TemplateUseHelper.getTemplateLocalPath(aitem)
            val dlItems = aitem.getDownloadUrlAndCheckLocalPath(importPath)
            val progress = IntArray(dlItems.size)
            for ((i, di) in dlItems.withIndex()) {
                if (FileUtils.isReadableFile(di.localDest)) progress[i] = 100
                else MediaDownloader.download(di.downloadUrl, di.localDest, di.crc32, di.autoUnzip, progress, i, 2)
            }
            val totalPct = dlItems.size * 100
            val deadline = System.currentTimeMillis() + 240_000
            while (System.currentTimeMillis() < deadline && progress.sum() < totalPct) {
                Thread.sleep(800)
            }
            // 必需文件须已落盘且非空
            for (di in dlItems) {
                if (!FileUtils.isReadableFile(di.localDest) || File(di.localDest).length() <= 0L) {
                    if (aitem.resMustHave(di)) {
                        AppLogger.error("TplDownload", "missing/empty required file ${di.localDest}")
                        return null
                    }
                }
            }

            // 3) 用 decpwd 把素材拷贝平铺到模版根目录
            aitem.copyFileToRootIfNeed(importPath, dlItems, decpwd, ctx)
            // 校验: filedbs/ 或 workstate/ 至少一个非空
            val fdb = File(importPath, "filedbs").list()?.size ?: 0
            val ws = File(importPath, "workstate").list()?.size ?: 0
            if (fdb == 0 && ws == 0) {
                AppLogger.error("TplDownload",
                    "filedbs/workstate empty after unzip ${importPath} (fdb=$fdb ws=$ws)")
                return null
            }
            return importPath
        } catch (e: Exception) {
            AppLogger.error("TplDownload", "downloadOne failed ${aitem.resId}: $e")
            return null
        }
    }

    /** 在工作线程同步拉热榜/单模版列表, 逐个下载前 topN 个模版, 再写 manifest. 阻塞. */
    fun runHotCorpusDownload(ctx: Context, topN: Int, listCount: Int, admin: Boolean,
                             targetResId: String, openAfter: Boolean) {
        val uid = try { EmojiDataLayer.getInstance().authToken } catch (e: Exception) { null }
        AppLogger.error("TplDownload", "=== in-app download start uid=$uid (null/empty => not logged in) topN=$topN admin=$admin target=$targetResId open=$openAfter ===")
        // 1) 拉模版 item 列表: 指定 resId => loadTemplateById(单个); 否则热榜.
        val all = ArrayList<AETemplateItem>()
        var lastErr: Any? = null
        val got: Boolean
        if (targetResId.isNotEmpty()) {
            val latch = CountDownLatch(1)
            GoodsManageLocator.getGoodsManage().loadTemplate(targetResId) {
                val value = it?.value
                if (it != null && it.isOk && value != null) all.add(value) else lastErr = it
                latch.countDown()
            }
            got = latch.await(60, TimeUnit.SECONDS)
            AppLogger.error("TplDownload", "target fetched ok=$got size=${all.size} res=$targetResId err=$lastErr")
        } else {
            val latch = CountDownLatch(1)
            GoodsManageLocator.getGoodsManage().loadTemplatesByCata(true, "所有", true, 0, listCount,
                { if (it != null) all.addAll(it); latch.countDown() }) { lastErr = it; latch.countDown() }
            got = latch.await(60, TimeUnit.SECONDS)
            AppLogger.error("TplDownload", "hotlist fetched ok=$got size=${all.size} err=$lastErr")
        }
        if (!got || all.isEmpty()) {
            AppLogger.error("TplDownload", "EMPTY/timeout list — uid=$uid err=$lastErr; abort")
            return
        }

        // 打印候选列表 (按热榜排名)
        AppLogger.error("TplDownload", "--- top candidates by hot rank ---")
        for ((i, item) in all.take(topN + 10).withIndex()) {
            AppLogger.error("TplDownload", "  [$i] res=${item.resId} vfs=${item.videoFileSize} ${item.videoWidth}x${item.videoHeight} price=${item.price} vip=${item.vipPrice} title=${item.title}")
        }

        // 2) 按列表顺序下载, 最多 K 个 (指定 resId => 只下这一个)
        val outRoot = File(ctx.getExternalFilesDir(null), "render_harness/corpus")
        outRoot.mkdirs()
        val K = if (targetResId.isNotEmpty()) 1 else topN
        val downloaded = ArrayList<String>()   // 成功下载的模版目录
        var openTarget: AETemplateItem? = null  // 实际拉到的目标 item, 供 open
        for (item in all) {
            if (downloaded.size >= K) break
            val decr = downloadTemplate(ctx, item, admin)
            if (decr != null) {
                // stash 一份到 corpus/<resId>, 成功则用该路径
                val stash = File(outRoot, item.resId)
                try {
                    if (stash.exists()) FileUtils.deleteDirPath(stash.absolutePath, false)
                    FileUtils.copyDirByPath(decr, stash.absolutePath)
                } catch (ce: Exception) { AppLogger.error("TplDownload", "stash failed ${item.resId}: $ce") }
                val dir = if (stash.exists()) stash.absolutePath else decr
                downloaded.add(dir)
                if (item.resId == targetResId) openTarget = item
                AppLogger.error("TplDownload", "DOWNLOADED ${downloaded.size}/$K res=${item.resId} vfs=${item.videoFileSize} dir=$dir")
            } else {
                AppLogger.error("TplDownload", "skip res=${item.resId} (no pwd/download failed)")
            }
        }
        // 3) 写 manifest (已下载的模版目录, 逐行)
        val harnessDir = File(ctx.getExternalFilesDir(null), "render_harness").apply { mkdirs() }
        val manifest = File(harnessDir, "corpus_manifest.txt")
        manifest.writeText(downloaded.joinToString("\n"))
        AppLogger.error("TplDownload", "=== MANIFEST ${manifest.absolutePath} (${downloaded.size} templates) ===")
        for (d in downloaded) AppLogger.error("TplDownload", "  CORPUS $d")

        // 4) open: 在主线程打开目标模版
        if (openAfter && openTarget != null) {
            val tgt = openTarget
            try {
                val act = MakerHub.getCurrentActivity()
                ThreadPools.postOnMain {
                    AETemplateUseLauncher.openAETemplateFragmentForAdmin(MakerHub.currentState, act!!, tgt, true)
                }
            } catch (e: Exception) { AppLogger.error("TplDownload", "failed to open downloaded target $targetResId: $e") }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val topN = intent.getIntExtra("topN", 10)
        val listCount = intent.getIntExtra("listCount", 100)
        val admin = intent.getBooleanExtra("admin", true)
        val targetResId = intent.getStringExtra("resId")?.trim().orEmpty()   // 指定则只下这一个
        val openAfter = intent.getBooleanExtra("open", false)
        val app = context.applicationContext

        Thread({
            runHotCorpusDownload(app!!, topN, listCount, admin, targetResId, openAfter)
        }, "hot-corpus-download").start()
    }

    companion object
}
