/*
 * Marks catalog rows as audio or not, runs an external extractor on each pending audio file in a
 * background thread, reads its YAML result into the row, and ranks the rows of a folder by a
 * weighted distance from a chosen row. Rows move through the status numbers: setIfCanAnalyze,
 * setIfCanAnalyzeAll and analyzeReserve set 1, AnalyzeAll picks up status-1 rows, and input turns
 * each into 2 or 3. calcScore reads only status-2 rows and fills the static scores map, which
 * getScore and scoreUpDown then read. scores and scoredDirs are static, so they are shared by
 * every root and kept until the process ends.
 */
package org.draberen.noxplorer.item;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

import org.apache.commons.io.FilenameUtils;
import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.throwable.ThrowableSupplier;
import org.draberen.common.db.NoChangeThen;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MAudioWeight;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.VItemAudio;
import org.yaml.snakeyaml.Yaml;

/**
 * Audio analysis by an outside Essentia-style extractor, and the similar-sound score built from
 * its results.
 */
public class Audio {

    /**
     * The database stores val, not the name, so these numbers must not be changed.
     */
    public enum AnalyzeStatus {
        notAudio(0), notAnalyzed(1), success(2), error(3);
        public final int val;
        AnalyzeStatus(int val) {this.val = val;}
    }

    /** Rows analyzed by an older version are analyzed again. */
    public static final double ANALYZE_VERSION = 1.0;
    /**
     * Each name is read from TItem, from MAudioWeight and, with the prefixes sum_ and sumSq_, from
     * the VItemAudio sums row, so a name added here needs a field in all three.
     */
    private static final List<String> WEIGHT_FIELDS = List.of(
        "endTime", "loudness", "spectralFlux", "spectralCentroid", "zeroCrossingRate", "mfcc",
        "pitch", "bpm", "onsetRate", "temporalCentroid", "hpcp", "intKey"
    );
    /**
     * The index is the pitch class, C = 0 to B = 11; only the letter is looked up, and input adds
     * the sharp or flat.
     */
    private static final List<String> KEYS = List.of("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");
    /**
     * Item id to negated distance, so a higher score means more alike; calcScore overwrites only
     * the rows of its folder, and entries for other folders stay.
     */
    private static final Map<String, Double> scores = new HashMap<>();
    /**
     * Folders calcScore has run for; scoreUpDown refuses rows outside them.
     */
    private static final Set<String> scoredDirs = new HashSet<>();

    public static int getStatus(TItem t) {
        // A null status counts as notAudio (0).
        return Utils.nvl(t.audioAnalyzeStatus, AnalyzeStatus.notAudio.val);
    }

    private static boolean isAudioPath(TItem t) {
        // A null or empty path is never audio.
        return !Utils.nvl(t.path).isEmpty() && Main.audioExtensions.contains(FilenameUtils.getExtension(t.path));
    }

    /**
     * A non-audio path is forced to 0 even if it was analyzed before; an audio path only moves
     * from 0 to 1, so 1, 2 and 3 stay as they are.
     */
    public static void setIfCanAnalyze(RootDir root, TItem t) {
        if (!isAudioPath(t)) {
            t.audioAnalyzeStatus = AnalyzeStatus.notAudio.val;
        } else if (getStatus(t) == AnalyzeStatus.notAudio.val) {
            t.audioAnalyzeStatus = AnalyzeStatus.notAnalyzed.val;
        }
    }

    public static void setIfCanAnalyzeAll(RootDir root) {try {
        if (!root.editable()) return;
        try (var cn = Main.serverDb.cn()) {
            // Every non-deleted row of the server database is visited, not just one folder.
            for (var t : new TItem(i -> i.deleteFlag = false).selectAll(cn, TItem.class)) {
                setIfCanAnalyze(root, t);
                // Success rows from an older analyzer version go back to 1 so AnalyzeAll redoes
                // them; a null version counts as 0.0 and so is always older.
                if (getStatus(t) == AnalyzeStatus.success.val && Utils.nvl(t.audioAnalyzeVersion, 0.0) < ANALYZE_VERSION) {
                    t.audioAnalyzeStatus = AnalyzeStatus.notAnalyzed.val;
                }
                t.update(cn, NoChangeThen.nothing);
            }
            // All rows are committed together after the loop.
            cn.commit();
        }
    } catch (Exception e) {
        root.message.error(e);
    }}

    private static File analyzeDir(RootDir root) {
        // The result folder: <root>/<HUBS_DIR_NAME>/<AUDIO_ANALYZE_DIR>.
        return new File(root.path() + "/" + RootDir.HUBS_DIR_NAME + "/" + RootDir.AUDIO_ANALYZE_DIR);
    }

    private static File analyzedFile(RootDir root, TItem t) {
        // One result per item id, so running the analysis again overwrites the same file.
        return new File(analyzeDir(root), t.id + ".yaml");
    }

    /** The mean of a list of numbers in the result, such as the MFCC coefficients. */
    @SuppressWarnings("unchecked")
    private static double meanOf(Map<String, Object> yaml, String... path) {
        // An empty list makes orElseThrow throw, which input turns into status 3.
        return ((List<Number>) Utils.getYamlValue(yaml, List.class, path))
            .stream().mapToDouble(Number::doubleValue).average().orElseThrow();
    }

    public static File analyzer() {
        // The audioAnalyzer environment variable overrides the default, which is relative to the
        // working directory and gets .exe on Windows.
        String path = System.getenv("audioAnalyzer");
        if (path == null) {
            path = "app/essentia_streaming_extractor_freesound" + (Utils.getOs() == Utils.Os.windows ? ".exe" : "");
        }
        return new File(path);
    }

    /**
     * Reads one result file into the row: status 2 with its values, or 3 when the file cannot be
     * read or lacks a key.
     */
    private static void input(TItem t, File file) {
        try (InputStream in = new FileInputStream(file)) {
            Map<String, Object> yaml = new Yaml().load(in);
            // Length in seconds, rounded: 3.6 becomes 4.
            t.endTime = (int) Math.round(Utils.getYamlValue(yaml, Double.class, "metadata", "audio_properties", "length"));
            // The start frame times 1024 samples, at 44100 samples per second: frame 43 gives
            // 44032 / 44100, about 0.998 s.
            t.startTime = Utils.getYamlValue(yaml, Double.class, "lowlevel", "sound_start_frame") * 1024 / 44100;
            t.volume = Utils.getYamlValue(yaml, Double.class, "lowlevel", "loudness_ebu128", "integrated");
            t.loudness = Utils.getYamlValue(yaml, Double.class, "lowlevel", "average_loudness");
            t.spectralFlux = Utils.getYamlValue(yaml, Double.class, "lowlevel", "spectral_flux", "mean");
            t.spectralCentroid = Utils.getYamlValue(yaml, Double.class, "lowlevel", "spectral_centroid", "mean");
            t.zeroCrossingRate = Utils.getYamlValue(yaml, Double.class, "lowlevel", "zerocrossingrate", "mean");
            t.pitch = Utils.getYamlValue(yaml, Double.class, "lowlevel", "pitch", "mean");
            t.pitchInstantaneousConfidence = Utils.getYamlValue(yaml, Double.class, "lowlevel", "pitch_instantaneous_confidence", "mean");
            // Averaging the MFCC mean vector gives one number, so it fits the single distance
            // field.
            t.mfcc = meanOf(yaml, "lowlevel", "mfcc", "mean");
            t.bpm = Utils.getYamlValue(yaml, Double.class, "rhythm", "bpm");
            t.onsetRate = Utils.getYamlValue(yaml, Double.class, "rhythm", "onset_rate");
            t.temporalCentroid = Utils.getYamlValue(yaml, Double.class, "sfx", "temporal_centroid");
            t.hpcp = meanOf(yaml, "tonal", "hpcp", "mean");
            // An empty key makes substring throw, which ends in status 3.
            String key = Utils.getYamlValue(yaml, String.class, "tonal", "key_krumhansl", "key");
            t.strKey = key + " " + Utils.getYamlValue(yaml, String.class, "tonal", "key_krumhansl", "scale");
            // "F#" gives 5 + 1 = 6 and "Bb" gives 11 - 1 = 10.
            int pitchClass = KEYS.indexOf(key.substring(0, 1)) + (key.endsWith("#") ? 1 : key.endsWith("b") ? -1 : 0);
            // floorMod keeps the class in 0..11, so "Cb" (0 - 1) becomes 11, not -1.
            t.intKey = (double) Math.floorMod(pitchClass, 12);
            // Status 2 is set only after every value has been read; on a failure, fields read
            // earlier keep their new values while the status becomes 3.
            t.audioAnalyzeStatus = AnalyzeStatus.success.val;
            t.audioAnalyzeDt = LocalDateTime.now();
            t.audioAnalyzeVersion = ANALYZE_VERSION;
        } catch (Exception e) {
            t.audioAnalyzeStatus = AnalyzeStatus.error.val;
        }
    }

    /**
     * Only non-deleted status-1 rows whose result file exists are read; the others stay at 1. The
     * work is committed on the caller's connection.
     */
    public static void inputDataFromFile(RootDir root, Connection cn) {try {
        if (!Main.serverDb.editable) return;
        for (var t : new TItem(i -> {
            i.deleteFlag = false;
            i.audioAnalyzeStatus = AnalyzeStatus.notAnalyzed.val;
        }).selectAll(cn, TItem.class)) {
            var file = analyzedFile(root, t);
            if (file.exists()) {
                input(t, file);
                t.update(cn, NoChangeThen.nothing);
            }
        }
        cn.commit();
    } catch (Exception e) {
        root.message.error(e);
    }}

    public static void openAnalyzedFile(RootDir root, TItem item) {try {
        var file = analyzedFile(root, item);
        if (!file.exists()) {
            // Warns and opens nothing when the row has no result file.
            root.message.warn("音声解析結果ファイルがありません。");
            return;
        }
        FxUtils.desktop(d -> d.open(file));
    } catch (Exception e) {
        root.message.error(e);
    }}

    public static void analyzeReserve(RootDir root, ItemTable table) {try {
        var rows = table.getMultiSelect();
        if (rows.isEmpty()) {
            // With no multi-selection, the focused row is used.
            rows.add(table.getFocusRow());
        }
        rows.removeIf(r -> !r.isAudio());
        if (rows.isEmpty()) {
            root.message.warn("音声ファイルが選択されていません。");
            return;
        }
        try (var cn = Main.serverDb.cn()) {
            for (var r : rows) {
                // Rows already at 2 or 3 are also reset to 1, which forces a new analysis.
                r.initData.audioAnalyzeStatus = AnalyzeStatus.notAnalyzed.val;
                r.initData.update(cn, NoChangeThen.nothing);
            }
            cn.commit();
        }
        // Starts only after the commit, so AnalyzeAll's query sees the reset rows.
        root.audioAnalyze.run();
    } catch (Exception e) {
        root.message.error(e);
    }}

    public static void calcScore(RootDir root, TItem base, boolean reload) {try {
        if (getStatus(base) != AnalyzeStatus.success.val) {
            root.message.warn("この素材は音声解析が完了していないため、似ている音声を検索できません。");
            return;
        }
        MAudioWeight weight;
        // Weights come from the local database and values from the server database.
        try (var cn = Main.localDb.cn()) {
            weight = MAudioWeight.select(cn);
        }
        try (var cn = Main.serverDb.cn()) {
            // Per-field sums, sums of squares and the row count for the base row's folder.
            var sums = VItemAudio.select(cn, base.dir);
            // Only success rows in the base row's folder are scored, the base row too, which gets
            // the top score of 0.
            for (var t : new TItem(i -> {
                i.dir = base.dir;
                i.deleteFlag = false;
                i.audioAnalyzeStatus = AnalyzeStatus.success.val;
            }).selectAll(cn, TItem.class)) {
                double distance = 0;
                for (var name : WEIGHT_FIELDS) {
                    var w = (Integer) weight.get(name).get(weight);
                    var value = (Number) t.get(name).get(t);
                    var baseValue = (Number) base.get(name).get(base);
                    var sum = (Double) sums.get("sum_" + name).get(sums);
                    var sumSq = (Double) sums.get("sumSq_" + name).get(sums);
                    // A missing weight, value or sum skips only that field.
                    if (w == null || value == null || baseValue == null || sum == null || sumSq == null) continue;
                    // Population standard deviation, sqrt(E[x²] − E[x]²): values 1 and 3 give sum
                    // 4, sumSq 10, count 2, so 5 − 4 = 1 and sd = 1.
                    double sd = Math.sqrt(sumSq / sums.count - Math.pow(sum / sums.count, 2));
                    // Skips an sd of zero, and NaN from a negative rounding error or a count of 0.
                    if (!(sd > 0)) continue;
                    // Weighted gap in sd units: w 2, gap 1.5, sd 0.5 adds 6.
                    distance += w * Math.abs(value.doubleValue() - baseValue.doubleValue()) / sd;
                }
                scores.put(t.id, 0 - distance);
            }
        }
        scoredDirs.add(base.dir);
        // Reloads directly when the similar-audio sort is already chosen; otherwise switches the
        // sort to it.
        if (reload) {
            if (RootDir.SIMILAR_AUDIO_SORT.equals(root.sort.getValue())) {
                root.reloadAll();
            } else {
                root.sort.setValue(RootDir.SIMILAR_AUDIO_SORT);
            }
        }
    } catch (Exception e) {
        root.message.error(e);
    }}

    public static Double getScore(TItem t) {
        // Unscored rows get −∞, so they sort after every scored row.
        return scores.getOrDefault(t.id, Double.NEGATIVE_INFINITY);
    }

    public static void scoreUpDown(RootDir root, ItemRow row, boolean up) {try {
        var score = scores.get(row.initData.id);
        if (!scoredDirs.contains(row.initData.dir) || score == null) {
            root.message.warn("先に「似ている音声を検索」を実行してください。");
            return;
        }
        // Scores are never above 0, so halving moves a row up (−6 → −3) and doubling moves it down
        // (−6 → −12); a score of 0 stays put.
        scores.put(row.initData.id, up ? score / 2 : score * 2);
        root.reloadAll();
    } catch (Exception e) {
        root.message.error(e);
    }}

    /**
     * Runs the analyzer on every status-1 row in a background thread, one file at a time.
     */
    public static class AnalyzeAll {
        private final RootDir root;
        /**
         * running and cancelled are read by both the FX thread and the worker.
         */
        private volatile boolean running = false;
        private volatile boolean cancelled = false;
        /** Set when run is asked for while a run is going on, so that run looks for rows again. */
        private boolean again = false;
        /**
         * The current child process, kept so that cancel on another thread can destroy it.
         */
        private volatile Process process;

        public AnalyzeAll(RootDir root) {
            this.root = root;
        }

        public boolean isRunning() {return running;}

        /**
         * The worker checks the flag before each row and after waitFor; a row that was stopped is
         * not updated and stays at 1.
         */
        public void cancel() {
            cancelled = true;
            if (process != null) process.destroy();
        }

        public void run() {run(false);}

        public synchronized void run(boolean showUnsupportedMsg) {try {
            if (!root.editable()) return;
            // A call during a run only flags again; it never starts a second thread.
            if (running) {
                again = true;
                return;
            }
            // With no analyzer, the notice is shown only when asked for and not turned off; "don't
            // show again" is saved in the local config.
            if (!analyzer().exists()) {
                if (showUnsupportedMsg) {
                    try (var cn = Main.localDb.cn()) {
                        if (Boolean.TRUE.equals(new SConfig.Data(cn).audioUnsupportedMsgDisable())) return;
                        var answer = root.message.confirm(
                            "この環境では音声解析ができません。\n似ている音声の検索などは使用できません。",
                            new ButtonType("OK", ButtonData.OK_DONE),
                            new ButtonType("今後このメッセージを表示しない", ButtonData.NO)
                        ).orElse(ButtonType.OK);
                        if (answer.getButtonData() == ButtonData.NO) {
                            SConfig.update(cn, SConfig.Names.audioUnsupportedMsgDisable, "true");
                            cn.commit();
                        }
                    }
                }
                return;
            }
            // Flags are set before the thread starts, so isRunning is true at once.
            running = true;
            cancelled = false;
            again = false;
            var thread = new Thread(this::analyze);
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            // Clears running when the check or the start fails.
            running = false;
            root.message.error(e);
        }}

        /**
         * Runs database work on the FX thread, where the screens do theirs, and waits for it: two
         * connections writing at once can make SQLite refuse one of them as busy.
         */
        private <T> T onFx(ThrowableSupplier<T> work) throws Exception {
            // Must be called off the FX thread: on it, get would wait for a task queued behind
            // itself. get rethrows a failure of the work wrapped in ExecutionException.
            var result = new CompletableFuture<T>();
            Platform.runLater(() -> {
                try {
                    result.complete(work.get());
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
            return result.get();
        }

        private void analyze() {
            try {
                analyzeDir(root).mkdirs();
                int done = 0;
                // The query runs again on each pass, because rows reserved during a run are picked
                // up; rows finished as 2 or 3 do not come back.
                while (!cancelled) {
                    List<TItem> targets = onFx(() -> {
                        try (var cn = Main.serverDb.cn()) {
                            return new TItem(i -> {
                                i.deleteFlag = false;
                                i.audioAnalyzeStatus = AnalyzeStatus.notAnalyzed.val;
                                i.path = TItem.NOT_NULL_STR;
                            }).selectAll(cn, TItem.class);
                        }
                    });
                    if (targets.isEmpty()) {
                        // running is cleared under the lock, so a concurrent run either set again
                        // before this point or sees false and starts a new thread.
                        synchronized (this) {
                            if (!again) {
                                running = false;
                                break;
                            }
                            again = false;
                        }
                        continue;
                    }
                    // The total counts rows already done, so progress continues across passes: 5
                    // done and 3 new show 6/8, 7/8, 8/8.
                    final int total = done + targets.size();
                    for (var t : targets) {
                        if (cancelled) break;
                        final int current = ++done;
                        Platform.runLater(() -> {
                            root.progressBar.setVisible(true);
                            root.progressText.setVisible(true);
                            root.progressBar.setProgress((double) current / total);
                            root.progressText.setText("音声解析中 " + current + " / " + total);
                        });
                        var out = analyzedFile(root, t);
                        // Deletes the old result, so a stale file is not read if the analyzer
                        // writes nothing.
                        out.delete();
                        var fullPath = t.getFullPath(root);
                        var file = new File(Utils.nvl(fullPath));
                        // A missing source file is not run, leaves no result and ends in status 3.
                        if (fullPath != null && file.exists()) {
                            process = new ProcessBuilder(analyzer().getAbsolutePath(), file.getAbsolutePath(), out.getAbsolutePath())
                                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                            int exit = process.waitFor();
                            if (cancelled) break;
                            // A nonzero exit deletes any partial result, which gives status 3.
                            if (exit != 0) out.delete();
                        }
                        if (out.exists()) {
                            input(t, out);
                        } else {
                            t.audioAnalyzeStatus = AnalyzeStatus.error.val;
                        }
                        // Each row is committed on its own, so finished rows are kept if a later
                        // one fails.
                        onFx(() -> {
                            try (var cn = Main.serverDb.cn()) {
                                t.update(cn, NoChangeThen.nothing);
                                cn.commit();
                            }
                            return null;
                        });
                    }
                }
            } catch (Exception e) {
                Platform.runLater(() -> root.message.error(e));
            } finally {
                // Runs on error and on cancel too, and hides the progress bar.
                running = false;
                process = null;
                Platform.runLater(() -> {
                    root.progressBar.setVisible(false);
                    root.progressText.setVisible(false);
                });
            }
        }
    }
}
