/*
 * Shows a product page, a feed article or a static page in a swipeable pager and acts as the
 * PageLoaderFactory for that pager. loadArguments reads the request bundle and builds the first
 * loader, and showContent picks the adapter, page count and start page for that kind. The pager
 * then calls createLoader for each page, which builds a loader from the page order chain, the feed
 * position or the static loader, attaches any note, and loads HTML and, for main-view pages, a
 * PDF. releaseLoader runs when a page becomes current: it marks articles read, records history,
 * syncs the activity and rebuilds the options menu. currentContent decides the kind of every later
 * page, while historyIndex and openedFromHistory tie history steps to recording.
 */
package at.welrefen.lindeonline.content;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.NotesTable;
import at.welrefen.lindeonline.database.PageOrders;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.util.DialogButton;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFLayoutView;

import java.io.File;

public class ContentViewFragment extends Fragment implements PageLoaderFactory {
    private static final String TAG = ContentViewFragment.class.getSimpleName();
    /**
     * Read from the arguments; when true, the first releaseLoader does not ask the activity to
     * show the content or home page, and then the flag is cleared.
     */
    private boolean skipFirstSync = false;
    /**
     * Zero is the newest history row; back adds one, forward subtracts one, and recording a new
     * page resets it to zero.
     */
    public int historyIndex = 0; // index used by history actions back/forward
    /**
     * Set by navigateHistory. The page it opens is not recorded again, so the history rows keep
     * their order while historyIndex walks through them.
     */
    private boolean openedFromHistory = false;
    /**
     * Template for the pager: its type selects adapter and loader kind in showContent and
     * createLoader, and its productId and anchor are copied to every page.
     */
    public ContentLoader currentContent = null;
    public XaverViewPager viewPager;

    public ContentViewFragment() {
        // required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadArguments(getArguments());
    }

    /**
     * Only the three known ACTION_TYPE values show anything; any other value leaves the fragment
     * as it is.
     */
    public final void loadArguments(Bundle args) {
        if (args == null) {
            return;
        }
        skipFirstSync = args.getBoolean("SKIP_FIRST_SYNC_TOC", false);

        String type = args.getString("ACTION_TYPE");

        if (type.equals("LOAD_PRODUCT_PAGE")) {
            String productId = args.getString("PRODUCT_ID");
            String pageName = args.getString("PAGE_NAME");
            long pageId = Pages.getPageIdByPagename(productId, pageName);
            // -1 means the page name was not found for the product, and nothing is shown.
            if (pageId == -1) {
                return;
            }

            ContentInfo.Builder builder = new ContentInfo.Builder();
            builder.productId = productId;
            builder.guid = pageName;
            // For product pages position holds the page id, which showContent then looks up in the
            // page order chain.
            builder.position = pageId;
            builder.anchor = args.getString("ANCHOR");
            ContentInfo info = builder.build();

            currentContent = new EncryptedPageLoader(info);

            showContent(currentContent);
        } else if (type.equals("LOAD_FEED_PAGE")) {
            ContentInfo.Builder builder = new ContentInfo.Builder();
            builder.productId = args.getString("PRODUCT_ID");
            builder.guid = args.getString("FEED_GUID");
            builder.anchor = args.getString("ANCHOR");
            ContentInfo info = builder.build();

            currentContent = new ArticleLoader(info);

            showContent(currentContent);
        } else if (type.equals("LOAD_STATIC_PAGE")) {
            String staticFileName = args.getString("STATIC_FILE_NAME");
            ContentInfo.Builder builder = new ContentInfo.Builder();
            // Example: "about.html" becomes the guid "about".
            builder.guid = staticFileName.replace(".html", "");
            builder.title = StaticPageLoader.getStaticPageTitle(staticFileName);
            ContentInfo info = builder.build();

            currentContent = new StaticPageLoader(info);

            showContent(currentContent);
        }
    }

    private void showContent(final ContentLoader content) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        int count;
        int position;
        ContentPagerAdapter adapter = null;
        // Product pages page through the order chain that holds the requested page, and that
        // page's index in the chain is the start position.
        if (content instanceof EncryptedPageLoader) {
            adapter = new PdfPageAdapter(inflater, this);
            ((PdfPageAdapter) adapter).pageIds = PageOrders.getPageOrderChain(content.info.productId, content.info.position);
            count = ((PdfPageAdapter) adapter).pageIds.size();
            // Example: a chain [10, 12, 15] opened at page id 12 gives count 3 and position 1.
            position = ((PdfPageAdapter) adapter).pageIds.indexOf(content.info.position);
        } else if (content instanceof ArticleLoader) {
            adapter = new ContentPagerAdapter(inflater, this);
            // Articles page through the whole feed, so count is the feed's row count and the start
            // is the article's row.
            Cursor allFeedContents = FeedContentTable.queryFeed(content.info.productId, FeedContentTable.columns);
            count = allFeedContents.getCount();
            allFeedContents.close();
            position = FeedContentTable.getPositionByGuid(content.info.productId, content.info.guid);
        } else if (content instanceof StaticPageLoader) {
            adapter = new ContentPagerAdapter(inflater, this);
            // A static page is a pager with a single page.
            count = 1;
            position = 0;
        } else {
            count = 0;
            position = 0;
        }
        adapter.count = count;
        adapter.notifyOnSelect = false; // Do not trigger releaseLoader()
        // Any setPrimaryItem call made while the adapter is being attached is ignored, so the
        // setCurrentItem below is what first makes a page current.
        viewPager.setAdapter(adapter);
        adapter.notifyOnSelect = true; // Must be reactivated, otherwise releaseLoader() will never be triggered
        // Moving to the start page triggers setPrimaryItem with notification on, and through it
        // the first releaseLoader.
        viewPager.setCurrentItem(position);
    }

    @Override
    public final ContentLoader createLoader(int position, View view) {
        // Each page's loader kind comes from currentContent, not from the page itself.
        String productId = currentContent.info.productId;
        ContentLoader loader = null;
        if (currentContent instanceof EncryptedPageLoader) {
            // The pager position indexes the adapter's page order chain to get this page's id,
            // name and title.
            long pageId = ((PdfPageAdapter) getPagerAdapter()).pageIds.get(position);
            ContentInfo.Builder builder = new ContentInfo.Builder();
            builder.productId = productId;
            builder.position = pageId;
            builder.guid = Pages.getPagenameById(productId, pageId);
            builder.title = Pages.getPagetitleById(productId, pageId);
            builder.anchor = currentContent.info.anchor;
            ContentInfo info = builder.build();
            loader = new EncryptedPageLoader(info);
        } else if (currentContent instanceof ArticleLoader) {
            // The feed row at this pager position gives the article guid, and its feed item gives
            // the title.
            String guid = FeedContentTable.guidAtPosition(productId, position);
            FeedContentTable.FeedItem feedItem = FeedContentTable.findItem(productId, guid);
            ContentInfo.Builder builder = new ContentInfo.Builder();
            builder.productId = productId;
            builder.guid = guid;
            builder.title = feedItem.title;
            builder.anchor = currentContent.info.anchor;
            ContentInfo info = builder.build();
            loader = new ArticleLoader(info);
        } else if (currentContent instanceof StaticPageLoader) {
            // The one static page reuses the loader built in loadArguments.
            loader = currentContent;
        }
        if (loader != null) {
            // noteId is the note found for the page's guid. isBookmarked and the
            // bookmark dialog read it back from here.
            ContentInfo.Builder builder = loader.info.toBuilder();
            builder.noteId = NotesTable.findNoteIdByPage(getActivity(), loader.info.guid);
            loader.info = builder.build();
        }

        // The loader is loaded before its HTML is used, and the web view's client is given the
        // loader.
        loader.load(getActivity());
        XaverWebView webView = (XaverWebView) view.findViewById(R.id.xaverWebView);
        webView.setContent(loader);
        if (loader instanceof EncryptedPageLoader) {
            // Product pages and articles render from HTML held in memory, with the loader's
            // content URL as base so relative references resolve against it.
            webView.loadDataWithBaseURL(loader.getContentUrl(), loader.html, "application/xhtml+xml", "utf-8", null);

            EncryptedPageLoader encryptedPageLoader = (EncryptedPageLoader) loader;

            PDFLayoutView pdfView = (PDFLayoutView) view.findViewById(R.id.pdfView);
            // Only main-view pages get a PDF; the adapter holds the Document object for this
            // position.
            if (encryptedPageLoader.isMainView()) {
                Document document = ((PdfPageAdapter) getPagerAdapter()).documents.get(position);

                // The PDF is looked up as documentsDir/productId/guid.pdf.
                File pdfFile = new File(XaverApplication.documentsDir + File.separator + encryptedPageLoader.info.productId + File.separator + encryptedPageLoader.info.guid + ".pdf");
                String error = null;
                // Only result 0 attaches the document to the PDF view; every other result sets
                // error to a message.
                int errorCode = document.Open(pdfFile.getAbsolutePath(), null);
                switch (errorCode) {
                    case 0:
                        pdfView.m_doc = document;
                        pdfView.m_listener = null;
                        pdfView.PDFSetView(Global.def_view);
                        break;
                    case -1:
                        error = "PDF ist Passwortgeschützt";
                        break;
                    case -2:
                        error = "Unbekannte Verschlüsselung";
                        break;
                    case -3:
                        error = "PDF ist beschädigt oder hat ein falsches Format";
                        break;
                    case -10:
                        error = "Zugriff auf die PDF-Datei verweigert, oder falscher Dateipfad";
                        break;
                    default:
                        error = "Unbekannter Fehler, errorCode=" + errorCode;
                }
                if (error != null) {
                    // A failed open is only reported; the page keeps its HTML.
                    Toast.makeText(getActivity(), "Konnte PDF-Datei nicht öffnen:\n" + error + "\nPfad: " + pdfFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }

                boolean storedShowPdf = XaverApplication.preferences.getBoolean("showPDFView", true);
                // Read-view pages follow the stored "showPDFView" choice, which defaults to true.
                // Other main-view pages always show the PDF.
                // A PDF that failed to open leaves the HTML shown.
                boolean showPdf = error == null && (encryptedPageLoader.isReadView() ? storedShowPdf : true);
                ((PdfPageAdapter) getPagerAdapter()).setPdfVisible(position, showPdf);
            }
        } else if (loader instanceof ArticleLoader) {
            webView.loadDataWithBaseURL(loader.getContentUrl(), loader.html, "application/xhtml+xml", "utf-8", null);
        } else if (loader instanceof StaticPageLoader) {
            // A static page loads by URL instead of from HTML in memory.
            webView.loadUrl(loader.getContentUrl());
        }
        return loader;
    }

    @Override
    public final void releaseLoader(int position) {
        // Called by the adapter with the position of the page that just became current; its loader
        // was stored there by createLoader.
        ContentLoader content = ((ContentPagerAdapter) getPagerAdapter()).getContent(position);

        if (content instanceof ArticleLoader) {
            // Showing an article counts as reading it.
            FeedContentTable.markRead(content.info.productId, content.info.guid);
        }

        // History stores the static file name for static pages and the guid for all other kinds.
        String fileName = (content instanceof StaticPageLoader ? ((StaticPageLoader) content).getStaticFileName() : content.info.guid);
        // The flag covers only the one page navigateHistory opened; clearing it here lets the next
        // page be recorded again.
        if (openedFromHistory) {
            openedFromHistory = false;
        } else {
            HistoryTable.addHistory(getActivity(), content.info.productId, fileName, content.info.title);
            // A newly recorded page is the newest row, so there is no forward step any more.
            historyIndex = 0;
        }

        // Product pages ask the activity to show the matching content and articles the product's
        // home page, except on the first call after SKIP_FIRST_SYNC_TOC was set.
        if (!skipFirstSync) {
            if (content instanceof EncryptedPageLoader) {
                ((MainActivity) getActivity()).showContent(content);
            }

            if (content instanceof ArticleLoader) {
                ((MainActivity) getActivity()).showHomePage(content.info.productId);
            }
        }
        ((MainActivity) getActivity()).refreshViews();

        // The menu depends on the current page (bookmark, PDF, history), so it is rebuilt on every
        // page change.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // The skip applies to the first page change only.
        skipFirstSync = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No adapter, or no loader at currentPosition, means no menu.
        if (getCurrentContent() == null) {
            return; // nothing to display
        }

        // Static pages get no bookmark, share or text size items.
        if (!(getCurrentContent() instanceof StaticPageLoader)) {
            if (isBookmarked()) {
                inflater.inflate(R.menu.content_bookmarked, menu);
            } else {
                inflater.inflate(R.menu.content_not_bookmarked, menu);
            }

            if (XaverApplication.getConfig().settings.features.share) {
                inflater.inflate(R.menu.share, menu);
            }

            boolean hasPdf = false;
            // Text size items are hidden while the PDF is showing.
            if (viewPager.getAdapter() instanceof PdfPageAdapter) {
                hasPdf = ((PdfPageAdapter) getPagerAdapter()).isPdfVisible();
            }
            if (XaverApplication.getConfig().settings.features.textSize && !hasPdf) {
                inflater.inflate(R.menu.change_textsize, menu);
            }
        }

        if (XaverApplication.getConfig().settings.features.history) {
            Cursor history = HistoryTable.queryHistory(getActivity(), HistoryTable.columns);
            // Back is possible while a row older than historyIndex exists. Example: with 3 rows,
            // historyIndex 1 allows back, while historyIndex 2 does not, since 2 + 1 >= 3.
            if (historyIndex + 1 >= history.getCount()) {
                inflater.inflate(R.menu.history_back_impossible, menu);
            } else {
                inflater.inflate(R.menu.history_back_possible, menu);
            }
            // Forward is possible only after stepping back at least once.
            if (historyIndex == 0) {
                inflater.inflate(R.menu.history_forward_impossible, menu);
            } else {
                inflater.inflate(R.menu.history_forward_possible, menu);
            }
            history.close();
        }

        if (getCurrentContent() instanceof EncryptedPageLoader) {
            EncryptedPageLoader encryptedPageLoader = (EncryptedPageLoader) getCurrentContent();
            // A visible web view means HTML is showing, so main-view pages offer the PDF;
            // otherwise read-view pages offer HTML.
            if (((ContentPagerAdapter) getPagerAdapter()).getCurrentWebView().getVisibility() == View.VISIBLE) {
                if (encryptedPageLoader.isMainView()) {
                    inflater.inflate(R.menu.switch_content_to_pdf, menu);
                }
            } else {
                if (encryptedPageLoader.isReadView()) {
                    inflater.inflate(R.menu.switch_content_to_html, menu);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only articles can be shared; the text is the article's title and link from the feed
        // table.
        if (itemId == R.id.action_share) {
            if (getCurrentContent() instanceof ArticleLoader) {
                // The subject names the stored login, or the app name when none is stored.
                String usernameOrAppName = UserDataStore.getValue("login");
                if (usernameOrAppName == null) {
                    usernameOrAppName = getString(R.string.app_name);
                }
                String productId = getCurrentContent().info.productId;
                String guid = getCurrentContent().info.guid;
                Cursor article = FeedContentTable.queryByGuid(productId, new String[]{"title", "link"}, guid);
                // No row for the guid means nothing is shared.
                if (article.moveToFirst()) {
                    String title = article.getString(0);
                    String link = article.getString(1);
                    String shareText = title + "\n\n" + link;

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, usernameOrAppName + " " + getString(R.string.share_suggests_link));
                    share.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                }
                article.close();
            }

        } else if (itemId == R.id.action_bookmark) {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            View bookmarkView = factory.inflate(R.layout.add_bookmark, null);
            final EditText bookmarkField = (EditText) bookmarkView.findViewById(R.id.bookmark);
            // The field starts with the text of the note whose id the current page holds.
            bookmarkField.setText(NotesTable.getNoteText(getActivity(), getCurrentContent().info.noteId));
            bookmarkField.setSingleLine(false);
            // Notes are limited to 200 characters.
            bookmarkField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            bookmarkField.setSelection(bookmarkField.getText().length()); // Cursor ans Ende

            DialogButton saveButton = new DialogButton(R.string.bookmark_button_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String noteText = bookmarkField.getText().toString();

                    boolean isNewMark = false;

                    long noteId;
                    // An existing note is updated in place; otherwise a note is created and its id
                    // stored in the page's info so isBookmarked sees it.
                    if (isBookmarked()) { // bookmark exists already
                        noteId = getCurrentContent().info.noteId;
                    } else { // create new bookmark
                        isNewMark = true;
                        noteId = NotesTable.addNote(getActivity(), getCurrentContent().info.productId, getCurrentContent().info.guid, getCurrentContent().info.title);

                        ContentInfo.Builder builder = getCurrentContent().info.toBuilder();
                        builder.noteId = noteId;
                        getCurrentContent().info = builder.build();

                        // Rebuilding the menu switches it to the bookmarked variant.
                        getActivity().invalidateOptionsMenu();
                    }
                    NotesTable.updateNote(getActivity(), noteId, noteText);
                    ((MainActivity) getActivity()).refreshFirstMatchingFragment();

                    if (isNewMark) {
                        Toast.makeText(getActivity(), getString(R.string.toast_bookmark_created), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_bookmark_saved), Toast.LENGTH_LONG).show();
                    }
                }
            });

            DialogButton deleteButton = null;
            // Delete is offered only when the page already has a note.
            if (isBookmarked()) {
                deleteButton = new DialogButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotesTable.deleteNote(getActivity(), getCurrentContent().info.noteId); // löscht Textmarke

                        ContentInfo.Builder builder = getCurrentContent().info.toBuilder();
                        // Resetting noteId drops the page's link to the deleted note, so the menu
                        // rebuilt below shows it as not bookmarked.
                        builder.noteId = 0L;
                        getCurrentContent().info = builder.build();

                        getActivity().invalidateOptionsMenu();
                        ((MainActivity) getActivity()).refreshFirstMatchingFragment();
                        Toast.makeText(getActivity(), getString(R.string.bookmark_deleted), Toast.LENGTH_LONG).show();
                    }
                });
            }

            DialogButton cancelButton = new DialogButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });


            // The title says edit or add depending on whether the page already has a note.
            int titleResId = isBookmarked() ? R.string.edit_bookmark : R.string.add_bookmark;
            // The keyboard is shown at once by AlertDialogFragment for dialogs with a custom view.
            final AlertDialogFragment dialog = new AlertDialogFragment(
                    titleResId, null, saveButton, deleteButton, cancelButton, bookmarkView, true);
            ((MainActivity) getActivity()).showDialog(dialog);

        } else if (itemId == R.id.history_back_possible) { // history back
            navigateHistory(true /*prev*/);
        } else if (itemId == R.id.history_forward_possible) { // history forward
            navigateHistory(false /*!prev*/);
        } else if (itemId == R.id.small_sized) { // small textsize
            setFontSize(XaverApplication.getConfig().settings.fontSizes.small.value);
        } else if (itemId == R.id.normal_sized) { // normal  textsize
            setFontSize(XaverApplication.getConfig().settings.fontSizes.normal.value);
        } else if (itemId == R.id.large_sized) { // large textsize
            setFontSize(XaverApplication.getConfig().settings.fontSizes.large.value);
        } else if (itemId == R.id.switch_content_to_html) { // show html content instead of pdf
            // The choice is stored so read-view pages created later follow it, and the adapter
            // switches the attached pages now.
            XaverApplication.preferences.edit().putBoolean("showPDFView", false).commit();
            ((PdfPageAdapter) getPagerAdapter()).setPdfMode(false);
            getActivity().invalidateOptionsMenu();
        } else if (itemId == R.id.switch_content_to_pdf) { // show pdf content instead of html
            XaverApplication.preferences.edit().putBoolean("showPDFView", true).commit();
            ((PdfPageAdapter) getPagerAdapter()).setPdfMode(true);
            getActivity().invalidateOptionsMenu();
        }

        // Handled items are still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_view, container, false);
        // viewPager must be set here, before onActivityCreated calls loadArguments, because
        // showContent uses it.
        viewPager = (XaverViewPager) view.findViewById(R.id.viewpager_webview);
        return view;
    }

    @Override
    public void onDestroyView() {
        viewPager.setAdapter(null); // Release resources
        super.onDestroyView();
    }

    private void navigateHistory(boolean prevElseNext) {
        Cursor history = HistoryTable.queryHistory(getActivity(), HistoryTable.columns);
        // Nothing happens when historyIndex is beyond the row count.
        if (history.getCount() < historyIndex) {
            history.close();
            return;
        }
        // Back moves to an older row (index + 1), forward to a newer one (index - 1). Example: at
        // index 0, back reads row 1.
        historyIndex = prevElseNext ? historyIndex + 1 : historyIndex - 1;
        history.moveToPosition(historyIndex);
        // Columns 1 and 2 of a history row are read as product id and guid.
        String productId = history.getString(1);
        String guid = history.getString(2);
        history.close();
        // Set before opening so the releaseLoader that follows does not record this page again.
        openedFromHistory = true;
        ((MainActivity) getActivity()).contentNavigator.openPage(productId, guid);  // nächster oder vorheriger Artikel
    }

    /**
     * A page counts as bookmarked when its stored noteId names a note that NotesTable still has.
     */
    public final boolean isBookmarked() {
        return (getCurrentContent() != null && NotesTable.hasNote(getActivity(), getCurrentContent().info.noteId));
    }

    public final ContentLoader getCurrentContent() {
        if (getPagerAdapter() == null) {
            return null;
        }
        ContentPagerAdapter adapter = (ContentPagerAdapter) getPagerAdapter();
        // The current page is the loader at the adapter's currentPosition, which can differ from
        // currentContent, the loader the pager was started with.
        return adapter.getContent(adapter.currentPosition);
    }

    /**
     * The size is stored for later pages and applied now to every attached page through the page
     * script Zoom with the pixel size.
     */
    private void setFontSize(int pixelSize) {
        XaverApplication.preferences.edit().putInt("pref_font_size", pixelSize).commit();
        ((ContentPagerAdapter) getPagerAdapter()).runScript("Zoom(" + pixelSize + ")");
    }

    public final PagerAdapter getPagerAdapter() {
        // Null before onCreateView, and after onDestroyView removes the adapter.
        return viewPager == null ? null : viewPager.getAdapter();
    }
}
