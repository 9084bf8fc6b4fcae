/*
 * Robolectric tests for the bulletin and news screens, driven against the stub platform server
 * from the shared test base. Lists are read through their adapters, so a position counts the
 * header row and the footer at the end; fill, rowText and rows are the helpers for that layout.
 * One test runs the news list on the real AsyncTask executor and holds the server lock around each
 * step, so the screen is drawn before any answer arrives. Another test captures the request in a
 * list so the cached page can be checked before fresh data replaces it.
 */
package com.evnono.ui.home;

import static com.evnono.ui.home.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.service.DataService;
import com.evnono.ui.R;
import com.evnono.ui.more.MoreActivity;
import com.evnono.util.JsonFileCacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

public class BulletinNewsTest extends AppTest {

    /** Adds articles up to n on the server, so the list has two pages. */
    static void fill(List<PlatformServer.Article> list, int n, String image) {
        while (list.size() < n) {
            PlatformServer.Article a = new PlatformServer.Article();
            a.id = list.size() + 1;
            a.title = "第" + a.id + "条";
            a.date = "2026-12-0" + a.id % 10 + " 10:00:00";
            a.content = a.summary = "内容" + a.id;
            a.image = image;
            list.add(a);
        }
    }

    /** A text of the row at the list position (header included). */
    static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter instead of reading a child of the list, so the
        // row does not have to be on screen; position 0 is the header.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Counts only the data rows. For example, an adapter count of 7 with one header and one footer
     * gives 5.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void moreTabOpensBulletinsAndNewsListThatLoadsOnWorkerThreads() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.bulletin_list).performClick();
        assertEquals(BulletinListActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.news_list).performClick();
        Intent news = shadowOf(more).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());

        // AsyncTask's own executor, as on a phone: each request's background part on a worker thread.
        // The screen draws what a step changed before the answer comes, as over a network, and the
        // pictures of the rows in view are in before the next step.
        ShadowPausedAsyncTask.reset();
        List<Throwable> thrown = new ArrayList<Throwable>();
        // An exception on a worker thread would not fail the test by itself, so each one is
        // collected here and the list is checked for emptiness at the end. The previous handler is
        // put back before that check.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // Leaves fewer articles than a page, so the first load shows only two rows and the footer.
        server.news.remove(2);
        ActivityController<NewsListActivity> c = Robolectric.buildActivity(NewsListActivity.class, news);
        beforeTheAnswer(c::setup);
        ListView list = (ListView) c.get().findViewById(R.id.list);
        // header, two rows, and the footer in view below them
        waitUntil(() -> list.getCount() == 4 && list.getLastVisiblePosition() == 3 && picturesIn(list));
        // Position 3 is the footer, after the header and two rows; its first child is the tappable
        // text.
        TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(3, null, list)).getChildAt(0);
        footer.performClick();
        idle();
        // With every article already shown, a tap on the footer loads nothing more, shows the
        // toast and hides the footer.
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, footer.getVisibility());
        // More news come: a pull brings the first page and the footer back, and a tap the rest.
        fill(server.news, 7, "news");
        beforeTheAnswer(() -> pull(list));
        waitUntil(() -> list.getCount() == 7 && footer.getVisibility() == View.VISIBLE && picturesIn(list));
        beforeTheAnswer(footer::performClick);
        // 9 is the header, all 7 articles and the footer, so position 7 is the article with id 7.
        waitUntil(() -> list.getCount() == 9);
        assertEquals("第7条", rowText(list, 7, R.id.title));
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    /** Runs the step and draws the screen while the server stand-in holds back its answers. */
    private void beforeTheAnswer(Runnable step) {
        synchronized (server) {
            step.run();
            // idle runs inside the lock, so the main-thread work the step queued, such as drawing
            // the loading state, finishes before the server can answer.
            idle();
        }
    }

    private static boolean picturesIn(ListView list) {
        // Only rows that have an image view are checked. The header and footer have none and pass,
        // and an empty list returns true.
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.image);
            if (image != null && ((ImageView) image).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void bulletinListLoadsMoreAndRowOpensDetail() throws Exception {
        // Seven bulletins without pictures give a first page of 5 rows and a second page of 2.
        fill(server.bulletins, 7, null);
        BulletinListActivity activity = Robolectric.buildActivity(BulletinListActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(5, rows(list));
        // The failed load must leave the list and its page unchanged, so the next online load
        // still fetches the second page.
        offline(() -> loadMore(list));
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        loadMore(list);
        assertEquals(7, rows(list));
        assertEquals("第7条", rowText(list, 7, R.id.title));
        loadMore(list);
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());

        // Position 1 is the first data row, because the header sits at 0. Its id is 1, the first
        // filled bulletin.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra(BulletinDetailActivity.EXTRA_KEY_BULLETIN_ID, -1));
        BulletinDetailActivity detail = Robolectric.buildActivity(BulletinDetailActivity.class, next).setup().get();
        idle();
        PlatformServer.Article first = server.bulletins.get(0);
        assertEquals(first.title, text(detail, R.id.bulletin_title));
        assertEquals(first.date, text(detail, R.id.date));
        assertEquals(first.content, text(detail, R.id.content));
    }

    @Test
    public void bulletinDetailWithoutOrWithUnknownId() {
        // Without the extra, the toast appears during setup with no request made. With an unknown
        // id of 99, a request is sent and its error toast only appears after idle.
        Robolectric.buildActivity(BulletinDetailActivity.class).setup();
        assertEquals("未指定公告ID", ShadowToast.getTextOfLatestToast());
        Intent unknown = new Intent().putExtra(BulletinDetailActivity.EXTRA_KEY_BULLETIN_ID, 99);
        Robolectric.buildActivity(BulletinDetailActivity.class, unknown).setup();
        idle();
        assertEquals("错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsListShowsCacheThenPagesAndRowOpensDetail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The cached page holds one item with id 9 and its own title, so a row showing that title
        // can only have come from the cache.
        JsonFileCacheUtil.put(app, DataService.NEWS_LIST, new JSONObject("{has_error:false,total_page:1,data:"
                + "[{id:9,title:旧新闻,summary:s,creation_date:d,image_url:''}]}"));
        fill(server.news, 7, "news");
        // The request is held back until the cached page has been read from the screen.
        List<Runnable> held = new ArrayList<Runnable>();
        // The background part of each task is stored instead of run, so no request reaches the
        // server yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        assertEquals("旧新闻", rowText(list, 1, R.id.title));
        // The executor is switched to inline before the held task runs, so any task it starts also
        // runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.get(0).run();
        idle();
        assertEquals(5, rows(list));
        // The fresh first page of 5 has replaced the one-item cached page in the file cache.
        assertEquals(5, JsonFileCacheUtil.get(app, DataService.NEWS_LIST).getJSONArray("data").length());
        offline(() -> loadMore(list));
        loadMore(list);
        // Position 7 is the seventh article, whose summary was set by fill.
        assertEquals("内容7", rowText(list, 7, R.id.summary));

        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        idle();
        PlatformServer.Article first = server.news.get(0);
        assertEquals(first.title, text(detail, R.id.news_title));
        assertEquals(first.date, text(detail, R.id.date));
        assertEquals("作者：" + first.author, text(detail, R.id.writer));
        assertEquals(first.content, text(detail, R.id.content));
        ImageView image = (ImageView) detail.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The picture loads asynchronously, so the test waits for the drawable instead of
        // asserting it at once.
        waitUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void newsDetailWithoutOrWithUnknownId() {
        Robolectric.buildActivity(NewsDetailActivity.class).setup();
        assertEquals("未指定新闻ID", ShadowToast.getTextOfLatestToast());
        Intent unknown = new Intent().putExtra(NewsDetailActivity.EXTRA_KEY_NEWS_ID, 99);
        Robolectric.buildActivity(NewsDetailActivity.class, unknown).setup();
        idle();
        assertEquals("错误", ShadowToast.getTextOfLatestToast());
    }
}
