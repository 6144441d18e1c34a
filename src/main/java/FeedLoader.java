/*
 * Runs one background task per instance against podcast and RSS feeds: listing the saved
 * subscriptions, fetching one feed's episodes, adding a feed through a remote service, or paging
 * through remote search results, chosen by the action string given to the constructor. run shows a
 * progress form, loads the URL-to-id map from the RSIDS record store, then calls the matching
 * method, which builds a List or Form and makes it current with this object as its command
 * listener. commandAction then reacts to the user, usually by starting a fresh FeedLoader for the
 * next action and storing it in midlet.feedLoader, or by starting media, article or fetch threads.
 * Record stores hold subscriptions as url-space-name lines, a per-feed cache of item XML, and
 * media records that releaseAndReturn either describes in a metadata store or deletes. Network
 * reads go over HTTP directly, or through midlet.bluetooth's streams when it is set.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is a one-shot thread started once after construction. Later screens get new
 * instances rather than reusing this one, so state that must carry over, such as page, search term
 * and typeIn, is passed through the constructor.
 */
public final class FeedLoader extends Thread implements CommandListener
{
    /**
     * For GETCAST and ADDFEED this is a feed URL. For SEARCHFEEDS it holds the search term, which
     * nextPageCommand passes on unchanged.
     */
    public String feedUrl;
    /**
     * Set by similarCommand to the fetch thread it starts, which is also stored in
     * midlet.selector.
     */
    public FetchListThread downloadTask;
    /**
     * The player thread started by the play, download and picture commands; releaseAndReturn reads
     * its state to decide what happens to the stored media records.
     */
    public MediaPlayerThread mediaTask;
    /**
     * searchResultList is created by searchFeeds once the header line parses. subscriptionList is
     * rebuilt by showSubscriptions, and its row indexes are the keys of subscriptionUrls and
     * subscriptionRecordIds.
     */
    public List searchResultList, subscriptionList;
    /**
     * Rows are shown newest first, so row k corresponds to the episodes element at size - k - 1.
     */
    public List episodeList;
    /**
     * Title and resolved media type of the episode that similarCommand hands to FetchListThread.
     */
    public String episodeTitle, similarMediaType;
    public Mutoview midlet;
    /**
     * Cached entries come first, then newly downloaded ones in document order. Each is a
     * FeedParser whose entries table holds at least orig and title.
     */
    public Vector episodes;
    public Form progressForm;
    public Gauge progressGauge;
    /**
     * seenTitleKeys maps a base64 encoding of each episode title to a marker, so a title already
     * taken from the cache is not added again from the download. searchResults maps a result row
     * index, as a string, to a NamePair or KeyValuePair.
     */
    public Hashtable seenTitleKeys, searchResults;
    /**
     * The first two map a subscription row index, as a string, to its feed URL and to its rss
     * record id. recordIdsByUrl maps a feed URL to its RSIDS record id, which names that feed's
     * rsscache store.
     */
    public Hashtable subscriptionUrls, subscriptionRecordIds, recordIdsByUrl;
    /**
     * One of GETCASTS, GETCAST, ADDFEED or SEARCHFEEDS; any other value leaves only the progress
     * form on screen.
     */
    public String action;
    /**
     * True when the URL came from the typed add-feed form, so addFeed's error screens go back to
     * that form rather than to the subscription list.
     */
    public boolean typeIn;
    /**
     * Shared by the add-feed form and the search form; okCommand and searchCommand read whichever
     * field was built last.
     */
    public TextField searchField;
    /**
     * Network objects are kept in fields so the back and main-menu commands can close them from
     * the UI thread.
     */
    public HttpConnection connection;
    public InputStream inputStream;
    public InputStreamReader reader;
    /**
     * Result page requested from the search service; searchCommand sets it to 1 and
     * nextPageCommand increments it.
     */
    public int page;
    /**
     * Set by selectCommand; backToEpisodesCommand closes its image connection and clears it.
     */
    public ArticleLoader articleLoader;
    /**
     * Several commands share the label Back, but commandAction compares command objects by
     * identity, so each one leads to its own screen.
     */
    public Command
            selectCommand,   // select an item in the list of episodes within one podcast
            subscriptionSelectCommand,  // select an item in the list of podcasts (aka "user subscriptions")
            addFeedCommand,     // adding a podcast to the list of subscriptions (aka rss feeds)
            searchFeedCommand,
            okCommand,
            nextPageCommand,
            resultSelectCommand,
            deleteSubscriptionCommand,
            confirmDeleteCommand,
            backToEpisodesCommand,
            backToSubscriptionsCommand,
            backToSearchFormCommand,
            backToAddFormCommand,
            mainMenuCommand,
            similarCommand,
            playCommand,
            downloadCommand,
            openLinkCommand,
            downloadPicCommand,
            playPicCommand,
            searchCommand,
            autoSyncCommand;
    /**
     * returnForm is the screen releaseAndReturn shows after it has stopped the media task.
     */
    public Form searchForm, returnForm;
    /**
     * Service base; each request appends a type value and its own query parameters.
     */
    private static final String
        BASEURL = "http://www.feedhub.example:20009/servlet/FeedServ?type=";
    
    /**
     * Only stores its arguments and builds the commands. No network or storage work happens until
     * the thread is started.
     */
    public FeedLoader(Mutoview midlet, String action, String feedUrl, int page, boolean typeIn)
    {
        new Command("Back", Command.BACK, 0);
        playCommand = new Command("Play Item", Command.SCREEN, 0);
        downloadCommand = new Command("Download Item", Command.SCREEN, 1);
        this.backToEpisodesCommand = new Command("Back", Command.BACK, 0);
        backToSubscriptionsCommand = new Command("Back", Command.BACK, 0);
        mainMenuCommand = new Command("Back", Command.BACK, 0);
        
        selectCommand = new Command("Select", Command.SCREEN, 1);
        subscriptionSelectCommand = new Command("Select", Command.SCREEN, 1);
        addFeedCommand = new Command("Add Feed", Command.SCREEN, 1);
        searchFeedCommand = new Command("Search Feed", Command.SCREEN, 1);
        searchCommand = new Command("Search", Command.SCREEN, 1);
        resultSelectCommand = new Command("Add Feed", Command.SCREEN, 1);
        nextPageCommand = new Command("Next Page", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.SCREEN, 1);
        deleteSubscriptionCommand = new Command("Delete", Command.SCREEN, 3);
        confirmDeleteCommand = new Command("Delete", Command.SCREEN, 1);
        similarCommand = new Command("Similar", Command.SCREEN, 2);
        openLinkCommand = new Command("Open Link", Command.SCREEN, 1);
        backToAddFormCommand = new Command("Back", Command.BACK, 0);
        backToSearchFormCommand = new Command("Back", Command.BACK, 0);
        downloadPicCommand = new Command("Download Pic", Command.SCREEN, 1);
        playPicCommand = new Command("Play Pic", Command.SCREEN, 1);
        autoSyncCommand = new Command("Auto-Sync", Command.SCREEN, 1);
        // Fields filled in later start out null; the close and cleanup steps rely on catching the
        // exception a null field raises when a step never ran.
        downloadTask = null;
        searchForm = null;
        episodeTitle = null;
        similarMediaType = null;
        seenTitleKeys = null;
        recordIdsByUrl = null;
        progressForm = null;
        reader = null;
        articleLoader = null;
        // Created here, unlike the other tables, so searchFeeds can add to it and
        // resultSelectCommand can read it.
        searchResults = new Hashtable();
        this.midlet = midlet;
        this.action = action;
        this.feedUrl = feedUrl;
        this.page = page;
        this.typeIn = typeIn;
    }

    /**
     * The progress form is shown first, so the user sees a gauge and can leave with
     * mainMenuCommand while this thread blocks on storage or the network.
     */
    public final void run()
    {
        progressForm = new Form("RSS");
        progressGauge = new Gauge("Please Wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progressForm.append(progressGauge);
        progressForm.addCommand(mainMenuCommand);
        progressForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(progressForm);
        // The URL-to-id map has to be loaded before any action, because loadCachedEpisodes,
        // cacheEpisode and the delete command read it.
        loadFeedIds();
        if (action.equals("GETCASTS")) {
            // Makes sure the rss store exists before it is listed.
            ensureSubscriptionStore();
            showSubscriptions(); 
        } else if (action.equals("GETCAST")) {
            loadEpisodes();
        } else if (action.equals("ADDFEED")) {
            addFeed();
        } else if (action.equals("SEARCHFEEDS")) {
            searchFeeds();
        }
    }
    
    /**
     * Requests one page of results and parses the reply line by line. The first line is a header:
     * either an exclamation mark followed by an error message, or kind:term, which titles the
     * result list; Podcasts:news, for example, gives the title Podcasts for "news". Every later
     * line becomes one result row until a line holding just a dot, or END. when the relay is in
     * use.
     */
    private void searchFeeds()
    {
        String line = "";
        int read;
        boolean serverError = false;
        Form errForm = null;

        try {
            read = 0;
            // The term is URL-encoded and the page number appended, so nextPageCommand only has to
            // change page.
            connection = (HttpConnection) Connector.open(BASEURL + "searchfeeds&q="
                      + UrlEncoder.encode(feedUrl) + "&p=" + page, Connector.READ);
            inputStream = connection.openInputStream();

            // The returned code is not used; server errors are recognised from a header line
            // starting with an exclamation mark.
            connection.getResponseCode();
            boolean pastFrontMatter = false;
            int itemCounter = 0;
            // Bytes are read one at a time and cast to char, so each byte becomes one character
            // with no charset decoding.
            while ((read = inputStream.read()) != -1)
            {
                // This branch handles only the first complete line; setting pastFrontMatter sends
                // every later line to the item branch.
                if (((char) read) == '\n' && !pastFrontMatter)
                {
                    // Carriage returns are blanked and the line trimmed, so CRLF and LF replies
                    // parse the same way.
                    line = line.replace('\r', ' ');
                    line = line.trim();
                    if (line.startsWith("!"))
                    {
                        errForm = new Form("Error");
                        errForm.append(line.substring(1));
                        serverError = true;
                        // After an error header, pastFrontMatter is set so the remaining lines go
                        // to the item branch, where serverError causes them to be ignored.
                        pastFrontMatter = true;
                    }
                    if (!serverError)
                    {
                        String kind, listTitle;
                        try
                        {
                            kind = line.substring(0, line.indexOf(":"));
                            // The line is split at its first colon; the text after it may contain
                            // further colons.
                            listTitle = kind + " for \"" + line.substring(line.indexOf(":") + 1, line.length()) + "\"";
                            searchResultList = new List(listTitle, Choice.IMPLICIT);
                            searchResultList.setFitPolicy(Choice.TEXT_WRAP_ON);
                            pastFrontMatter = true;
                            line = "";
                        }
                        catch (Exception reqEx)
                        {
                            reqEx.printStackTrace();
                        }
                    }
                } else if (((char) read) != '\n')
                {
                    line = line + ((char) read);
                } else
                {
                    line = line.replace('\r', ' ');
                    line = line.trim();
                    // A lone dot ends the list even if the stream stays open.
                    if (line.equals("."))
                    {
                        break;
                    }
                    if (serverError)
                    {
                    } else
                    {
                        // stop at the relay's end marker
                        if (midlet.bluetooth != null)
                        {
                            if (line.equals("END."))
                            {
                                break;
                            }
                        }
                        NamePair pair;
                        // Rows with this prefix are links: resultSelectCommand opens them in the
                        // platform browser instead of subscribing to them.
                        if (line.startsWith("iADVERTi"))
                        {
                            try
                            {
                                KeyValuePair kvPair = new KeyValuePair(line);
                                // The key is the row number the line is about to get, so
                                // getSelectedIndex maps straight back to it. itemCounter grows
                                // only on success, which keeps rows and keys aligned when a line
                                // fails to parse.
                                searchResults.put(itemCounter + "", kvPair);
                                searchResultList.append(kvPair.key, null);
                                ++itemCounter;
                                line = "";
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // A line that fails to parse is dropped and gets no row.
                                line = "";
                            }
                        } else
                        {
                            try
                            {
                                pair = new NamePair(line);
                                searchResults.put(itemCounter + "", pair);
                                searchResultList.append(pair.key, null);
                                ++itemCounter;
                                line = "";
                            }
                            catch (Exception ex2)
                            {
                                ex2.printStackTrace();
                                line = "";
                            }
                        }
                    }
                }
            }
            // An error header replaces the list with a form whose Back command returns to the
            // search form.
            if (serverError)
            {
                errForm.addCommand(backToSearchFormCommand);
                errForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(errForm);
            } else
            {
                searchResultList.addCommand(backToSearchFormCommand);
                // Next Page starts a new loader for page + 1 with the same term.
                searchResultList.addCommand(nextPageCommand);
                searchResultList.setSelectCommand(resultSelectCommand);
                searchResultList.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(searchResultList);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Connection or read failures show their exception text, with the same Back command.
            errForm = new Form("Error");
            errForm.append(e + "");
            errForm.addCommand(backToSearchFormCommand);
            errForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(errForm);
        }
        // Closed after either outcome. If opening failed, the null fields make these calls throw,
        // which is caught.
        try { inputStream.close(); } catch (Exception e) { }
        try { connection.close(); } catch (Exception e) { }
    }

    /**
     * Reads every record of this feed's rsscache store, named by the feed's RSIDS id, and adds an
     * entry for each record whose title has not been seen yet. Each record holds one item's XML as
     * saved by cacheEpisode. A record that fails to parse is skipped without stopping the others.
     */
    private void loadCachedEpisodes(Vector episodeEntries, String feedUrl)
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        String line;

        try
        {
            rs = RecordStore.openRecordStore("rsscache" + recordIdsByUrl.get(feedUrl), true);
 
            re = rs.enumerateRecords(null, null, false); 
            String title;
            FeedParser entry;
            // The loop runs numRecords times and takes one id from the enumeration on each pass.
            for (int i = 0; i < re.numRecords(); ++i)
            {
                try
                {
                    byte[] feedBytes = rs.getRecord(re.nextRecordId());
                    line = new String( feedBytes );
                    // The substring keeps the opening tag and drops the closing one; htmlToText
                    // turns it into text, and its first element becomes the title.
                    title = line.substring( line.indexOf("<title"), line.indexOf("</title") );
                    entry = new FeedParser();
                    title = FeedParser.htmlToText(title).elementAt(0).toString();
                    entry.feedXml = line;
                    entry.entries.put("orig", feedUrl);
                    entry.entries.put("title", title);
                    // Records cut from Atom feeds begin with <entry, so its presence selects feed
                    // kind 1 rather than 0, matching what loadEpisodes sets for new items.
                    if (line.indexOf("<entry") == -1) {
                       entry.feedKind = 0;
                    } else {
                        entry.feedKind = 1;
                    }
                    // Duplicate titles within the cache collapse to the first record read.
                    if (seenTitleKeys.get(DeviceInfo.base64Encode(title)) == null)
                    {
                        episodeEntries.addElement(entry);
                        progressGauge.setLabel(episodeEntries.size() + " Stored");
                        seenTitleKeys.put(DeviceInfo.base64Encode(title), "o");
                    }                    
                }
                catch (Exception rsx)
                {
                    rsx.printStackTrace();
                }
            }
            
        }
        catch (Exception rmsx)
        {
            rmsx.printStackTrace();
        }
        // Cleanup runs whether or not the store opened; a null enumeration or store throws here
        // and is ignored.
        try
        {
            re.destroy();
        }
        catch (Exception xxx)
        {
 
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception reex)
        {
 
        }
    }

    /**
     * Builds the episode list for feedUrl. Cached entries are loaded first, then the whole feed is
     * downloaded into memory and split into items, and each item whose title is new is added and
     * cached. The result is shown newest first, or as a No podcasts form when nothing was found.
     * Exceptions in the main body are printed and leave the current screen unchanged.
     */
    private void loadEpisodes()
    {
        // A fresh title set per call, so deduplication covers only this feed's cache and download.
        seenTitleKeys = new Hashtable();
        episodes = new Vector();                
        episodeList = new List("Podcasts", Choice.IMPLICIT);
        episodeList.setFitPolicy(Choice.TEXT_WRAP_ON);
        try
        {
            progressForm.setTitle("Retrieving");
            loadCachedEpisodes(episodes, feedUrl);
            
            String line, title;
            FeedParser entry;
            int i = 0;

            progressForm.setTitle("Downloading");
            int newCount;
            char[] chars;
            int charsRead;
            StringBuffer accum;
            line = title = null;
            chars = new char[1024];
            charsRead = 0;
            newCount = 0;
            accum = new StringBuffer();
            progressGauge.setLabel("Checking New");
            // Without the relay the feed is fetched through Mutoview.openConnection. With it, a
            // GET line is written and two UTF strings are read and discarded before the body is
            // read from the relay's input stream.
            if (midlet.bluetooth == null)
            {
                try
                {
                    connection = Mutoview.openConnection(feedUrl);
                    inputStream = connection.openInputStream();
                }
                catch (Exception e)
                {
                    throw e;
                }
            } else {
                midlet.bluetooth.output.writeUTF("GET " + feedUrl);
                midlet.bluetooth.output.flush();
                midlet.bluetooth.input.readUTF();
                midlet.bluetooth.input.readUTF();
                inputStream = midlet.bluetooth.input;
            }
            // The reader uses the platform's default encoding.
            reader = new InputStreamReader(inputStream);
            // The whole document is read into memory in chunks of up to 1024 characters before
            // parsing starts.
            while ((charsRead = reader.read(chars, 0, chars.length)) != -1)
            {
                accum.append(chars, 0, charsRead);
            }
            try
            {
                reader.close();
            }
            catch (Exception z)
            {
            }
            
            line = accum.toString();
            accum = null;
            String itemTag = "<item", itemTagEnd = "</item>";
            int feedKind = 0;
            // Any <entry in the document switches splitting to Atom tags and marks every entry
            // with feed kind 1.
            if (line.indexOf("<entry") != -1) {
               // Atom feeds use <entry> elements
               itemTag = "<entry";
               itemTagEnd = "</entry>";
               feedKind = 1;
            }
            // The first title in the document becomes the list's title; without one the substring
            // throws and the outer catch ends the load.
            int iitt = line.indexOf("<title");
            String shorttitle = line.substring( iitt, line.indexOf("</title>"));
            String feedTitle = StringUtil.stripTags(StringUtil.decodeEntities(shorttitle));
            int p = 0, p2 = 0;
            int posEnd;
            String item;
            // The loop has no normal exit. Once no further item tag is found, indexOf returns -1,
            // substring throws and the catch breaks out; a malformed item ends the scan the same
            // way.
            while (iitt > -1)
            {
                try
                {
                    // Opening and closing tags are searched from separate positions.
                    iitt = line.indexOf( itemTag, p );
                    posEnd = line.indexOf( itemTagEnd, p2 );
                    // The item text runs from its opening tag up to, but not including, the
                    // closing tag, with newlines blanked.
                    item = line.substring(iitt, posEnd);
                    item = item.replace('\n', ' ');
                    // Both positions move past the start of the tags just matched, so the next
                    // search finds the following item. For example, an opening tag at 120 and a
                    // closing tag at 900 move the searches to 125 and 907.
                    p = iitt + 5;
                    p2 = posEnd + 7;
                    title = item.substring(item.indexOf("<title"), item.indexOf("</title"));
                    entry = new FeedParser();
                    title = FeedParser.htmlToText(title).elementAt(0).toString();
                    // An empty title becomes No title, so all such entries share one dedup key and
                    // only the first of them is kept.
                    if (title.length() == 0)
                    {
                        title = "No title";
                    }
                    entry.feedXml = item;
                    entry.feedKind = feedKind;
                    entry.entries.put("orig", feedUrl);
                    entry.entries.put("title", title);
                    // Only items with a new title are added and written to the cache, so loading
                    // the same feed again adds nothing that is already stored.
                    if (seenTitleKeys.get(DeviceInfo.base64Encode(title)) == null)
                    {
                        episodes.addElement(entry);
                        cacheEpisode(item, feedUrl);
                        newCount++;
                        progressGauge.setLabel(newCount + " New");
                        seenTitleKeys.put(DeviceInfo.base64Encode(title), "o");
                    }
                }
                catch (Exception IIEX)
                {
                    IIEX.printStackTrace();
                    break;
                }
            }
            // Nothing was cached and nothing new was found.
            if (episodes.size() == 0)
            {
                Form f = new Form(feedTitle);
                f.append("No podcasts");
                f.addCommand(mainMenuCommand);
                f.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(f);
            }
            else {
                episodeList = new List(feedTitle, Choice.IMPLICIT);
                
                // Appending from the last element gives newest-first rows. Commands map row k back
                // to element size - k - 1; with 5 episodes, row 0 is element 4.
                for (i = episodes.size() - 1; i >= 0; i--)
                {
                    entry = (FeedParser)episodes.elementAt(i);

                    line = entry.entries.get("title").toString();

                    line = ArticleLoader.decodeApostrophes(line);

                    episodeList.append(line, null);
                }
                episodeList.setSelectCommand(selectCommand);
                episodeList.addCommand(backToSubscriptionsCommand);
                episodeList.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(episodeList);
            }            
        }
        catch (Exception episodeLoadingEx)
        {
            episodeLoadingEx.printStackTrace();
        }
        // Closes whichever of the connection, stream and reader were opened. On the relay path
        // inputStream refers to midlet.bluetooth.input, so closing it closes that stream.
        try
        {
            connection.close();
        }
        catch (Exception z)
        {
        }
        try
        {
            inputStream.close();
        }
        catch (Exception z)
        {
        }
        try
        {
            reader.close();
        }
        catch (Exception z)
        {
        }
        
    }

    /**
     * Appends the URL as a new RSIDS record and stores its id in recordIdsByUrl; that id names the
     * feed's rsscache store. Returns -1 if the record could not be added, in which case the map is
     * unchanged.
     */
    private int saveFeedId(String feedUrl)
    {
        RecordStore store = null;
        int recordId = -1;
        try
        {
            store = RecordStore.openRecordStore("RSIDS", true);
            byte[] bytes = feedUrl.getBytes();
            recordId = store.addRecord(bytes, 0, bytes.length);
            recordIdsByUrl.put(feedUrl, recordId + "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            store.closeRecordStore();
        }
        catch (Exception alrs)
        {
 
        }
        return recordId;
    }

    private void cacheEpisode(String feedXml, String feedUrl)
    {
        // A feed gets an RSIDS id the first time one of its items is cached; later calls reuse
        // that id.
        if (recordIdsByUrl.get(feedUrl) == null)
        {
            saveFeedId(feedUrl);
        }
        RecordStore store = null;
        try
        {
            // Each item is stored as a separate record holding its raw XML, which
            // loadCachedEpisodes reads back.
            store = RecordStore.openRecordStore("rsscache" + recordIdsByUrl.get(feedUrl), true);
            byte[] bytes = feedXml.getBytes();
            store.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            store.closeRecordStore();
        }
        catch (Exception alrs)
        {
 
        }
    }
    
    /**
     * Rebuilds recordIdsByUrl from every RSIDS record, mapping the stored URL to its record id as
     * a string. If a URL was stored twice, the record enumerated later wins. Unreadable records
     * are skipped.
     */
    private void loadFeedIds()
    {
        recordIdsByUrl = new Hashtable();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            rs = RecordStore.openRecordStore("RSIDS", true);
            re = rs.enumerateRecords(null, null, false);
            String url;
            int recordId;
            for (int i = 0; i < re.numRecords(); ++i)
            {
                try
                {
                    recordId = re.nextRecordId();
                    byte[] feedBytes = rs.getRecord(recordId);
                    url = new String( feedBytes );
                    recordIdsByUrl.put(url, recordId + "");
                }
                catch (Exception rsx)
                {
                    continue;
                }
            }
            
        }
        catch (Exception rmsx)
        {
            rmsx.printStackTrace();
        }
        try
        {
            re.destroy();
        }
        catch (Exception xxx)
        {
 
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception reex)
        {
 
        }
    }


    /**
     * Lists each rss record, stored as a URL, a space, then a name, and shows the name with
     * midlet.feedIcon. Row indexes count only records that parsed, so a record without a space is
     * skipped without leaving a gap between rows and map keys.
     */
    private void showSubscriptions()
    {
        String line;
        int recordId;
        String podcastUrl, name;
        RecordStore rs = null;
        RecordEnumeration re = null;
 
        subscriptionList = new List("Subscriptions", Choice.IMPLICIT);
        subscriptionUrls = new Hashtable();
        subscriptionRecordIds = new Hashtable();
        int i = 0;
        line = null;
        try
        {
            rs = RecordStore.openRecordStore("rss", true);
 
            re = rs.enumerateRecords(null, null, false); 
            for (int j = 0; j < re.numRecords(); ++j)
            {
                try
                {
                    recordId = re.nextRecordId();
                    byte[] feedBytes = rs.getRecord(recordId);
                    line = new String( feedBytes );
                    podcastUrl = line.substring(0, line.indexOf(" "));
                    name = line.substring(line.indexOf(" ") + 1, line.length());
                    subscriptionList.append(name, midlet.feedIcon);
                    subscriptionUrls.put(i + "", podcastUrl);
                    subscriptionRecordIds.put(i + "", recordId + "");
                    ++i;
                }
                catch (Exception rsx)
                {
 
                }
            }
            
        }
        catch (Exception rmsx)
        {
            rmsx.printStackTrace();
        }
        try
        {
            re.destroy();
        }
        catch (Exception xxx)
        {
 
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception reex)
        {
 
        }
        // The select and Delete commands are only added when at least one subscription parsed; an
        // empty list still offers search, add, optional auto-sync and back.
        if (subscriptionUrls.size() > 0)
        {
            subscriptionList.setSelectCommand(subscriptionSelectCommand);
            subscriptionList.addCommand(deleteSubscriptionCommand);
            subscriptionList.addCommand(searchFeedCommand);
            subscriptionList.addCommand(addFeedCommand);
            // Auto-sync is offered only when BluetoothSync.protocolVersion is 1.
            if (BluetoothSync.protocolVersion == 1) {
               subscriptionList.addCommand(autoSyncCommand);
            }
            subscriptionList.addCommand(mainMenuCommand);
        }
        else
        {
            subscriptionList.addCommand(searchFeedCommand);
            subscriptionList.addCommand(addFeedCommand);
            if (BluetoothSync.protocolVersion == 1) {
               subscriptionList.addCommand(autoSyncCommand);
            }
            subscriptionList.addCommand(mainMenuCommand);
        }

        subscriptionList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(subscriptionList);
    }

    /**
     * Opening without create throws when the rss store does not exist. The catch then creates the
     * store and adds every string in defaults, which is empty, so a new store starts with no
     * subscriptions.
     */
    private static void ensureSubscriptionStore()
    {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("rss", false);
        }
        catch (Exception e)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception x)
            {

            }
            String defaults[] = new String[0];
            try
            {
                rs = RecordStore.openRecordStore("rss", true);
                byte[] bytes;
                for (int i = 0; i < defaults.length; ++i)
                {
                    bytes = defaults[i].getBytes();
                    rs.addRecord(bytes, 0, bytes.length);
                }
            }
            catch (Exception rmsx)
            {
                e.printStackTrace();
            }
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception alrs)
        {

        }
    }
 

    /**
     * Asks the service to resolve feedUrl and stores its answer as a subscription. The reply's
     * first space-separated token is the status, and the rest, with line breaks blanked and
     * trimmed, is the feed name. A status starting with an exclamation mark shows the message.
     * Otherwise status and name are stored as one rss record, where showSubscriptions reads the
     * status as the feed URL; a reply of U My Show stores that line and lists My Show.
     */
    private void addFeed()
    {
        // typeIn is sent as true or false alongside the encoded URL.
        String baseUrl = BASEURL + "addclientpod&podurl=" + UrlEncoder.encode(feedUrl) + "&typein=" + typeIn;

        try
        {
            String reply = "";
            int charsRead = 0;
            char[] chars = new char[1024];
            StringBuffer accum = new StringBuffer();
            InputStreamReader isr = null;
            // On the relay path the add-feed service is requested through the PC, and the same
            // reply parsing applies.
            if (midlet.bluetooth == null) {
                connection = (HttpConnection) Connector.open(baseUrl);
                inputStream = connection.openInputStream();
                
            } else {
                midlet.bluetooth.output.writeUTF("GET " + baseUrl);
                midlet.bluetooth.output.flush();
                midlet.bluetooth.input.readUTF();
                midlet.bluetooth.input.readUTF();
                
                inputStream = midlet.bluetooth.input;
            }
            isr = new InputStreamReader(inputStream);
            while ((charsRead = isr.read(chars, 0, chars.length)) != -1)
            {
                accum.append(chars, 0, charsRead);
            }
            try
            {
                connection.close();
            }
            catch (Exception z)
            {

            }
            try
            {
                isr.close();
            }
            catch (Exception z)
            {

            }
            progressGauge.setLabel("Read Response");
            reply = accum.toString();
            accum = null;
            // A reply with no space throws here and is reported by the outer catch as a failed
            // add.
            String status = reply.substring(0, reply.indexOf(" "));
            String name = reply.substring(reply.indexOf(" "), reply.length());
            name = name.replace('\r', ' ');
            name = name.replace('\n', ' ');
            name = name.trim();
            RecordStore rs = null;
            if ((name == null || status.startsWith("!")))
            {
                Form errForm = new Form("Error");
                // The leading exclamation mark is dropped from the status before the message is
                // shown.
                errForm.append(status.substring(1) + " " + name);
                if (typeIn)
                {
                    errForm.addCommand(backToAddFormCommand);
                }
                else
                {
                    errForm.addCommand(backToSubscriptionsCommand);
                }
                errForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(errForm);
            }
            else
            {
                try
                {
                    rs = RecordStore.openRecordStore("rss", true);
                    byte[] bytes;
                    // Stored in the same url-space-name layout that showSubscriptions parses.
                    bytes = (status + " " + name).getBytes();
                    rs.addRecord(bytes, 0, bytes.length);
                }
                catch (Exception rmsx)
                {
                    Form errForm = new Form("Error");
                    errForm.append("There was an error trying to store the feed.\n" + rmsx + " for " + feedUrl);
                    errForm.addCommand(backToSubscriptionsCommand);
                    errForm.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(errForm);
                    rmsx.printStackTrace();
                    // Returns before the success screen when the record could not be written.
                    return;
                }
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception alrs)
                {
 
                }
                Form form = new Form("Feed Added");
                form.append(name + " has been added");
                form.addCommand(backToSubscriptionsCommand);
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
            }
        }
        catch (Exception e)
        {
            // Any network or parse failure closes what was opened and shows the exception, with
            // the Back command chosen by typeIn as on the service-error path.
            try
            {
                connection.close();
            }
            catch (Exception z)
            {

            }
            try
            {
                inputStream.close();
            }
            catch (Exception z)
            {

            }
            e.printStackTrace();
            Form errForm = new Form("Error");
            errForm.append("There was an error trying to add the feed.\n" + e + " for " + feedUrl);
            if (typeIn)
            {
                errForm.addCommand(backToAddFormCommand);
            }
            else
            {
                errForm.addCommand(backToSubscriptionsCommand);
            }
            errForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(errForm);
           
        }
    }

    /**
     * Stops and closes the media task, then decides what happens to the records it wrote to
     * store00, from firstRecordId to lastRecordId. A completed, saved transfer gets a record
     * describing it in store00meta; otherwise each record id in that range is deleted. Finally
     * garbage collection is requested and returnForm is shown.
     */
    public final void releaseAndReturn()
    {
        RecordStore rs = null;
        try
        {
            // Each shutdown step has its own catch, so a failure in one does not skip the others.
            mediaTask.stream.source.close();
        }
        catch (Exception b)
        {
            b.printStackTrace();
        }
        try
        {
            mediaTask.stopPlayer();
        }
        catch (Exception b)
        {
            b.printStackTrace();
        }
        try
        {
            mediaTask.closePlayer();
        }
        catch (Exception b)
        {
            b.printStackTrace();
        }
        try
        {
            // Records are kept only for a finished, uninterrupted transfer that is marked for saving in mode
            // 1 or 4, the modes started by the play and download commands. Any other state, or an
            // exception while checking these fields, deletes them instead.
            if (mediaTask.cached && mediaTask.saveRequested
                && (mediaTask.mode == 1 || mediaTask.mode == 4)
                && !mediaTask.stream.storeFailed && mediaTask.canvas.mediaActive)
            {
                try
                {
                    // noorig is stored when the media item has no origin.
                    String extradata = "noorig";
                    if (mediaTask.entry.origin != null)
                    {
                         extradata = mediaTask.entry.origin;
                    }
                    rs = RecordStore.openRecordStore("store00meta", true);
                    byte bytes[];
                    // One record packs the URL, origin, timestamp in milliseconds, title, media
                    // type, record range, total length and video size, separated by fixed marker
                    // characters; anything that reads store00meta has to split on the same
                    // characters in this order.
                    bytes = new String(mediaTask.url + ">" + extradata + " " + new Date().getTime() + "<norotate*" + mediaTask.title + (char) 28 + mediaTask.mediaType + "~" + "notused" + (char) 29 + mediaTask.stream.firstRecordId
                        + "-" + mediaTask.stream.lastRecordId + (char) 30 + mediaTask.stream.totalLength + (char) 31 + "0" + ((char) 2) + "-1" + ((char) 3) + "nodesc" + ((char) 4) + mediaTask.videoSize).getBytes();
                    rs.addRecord(bytes, 0, bytes.length);
                }
                catch (Exception rmsx)
                {
                    rmsx.printStackTrace();
                }
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception alrs)
                {
 
                }
            } else
            {
                try
                {
                    rs = RecordStore.openRecordStore("store00", true);
                    // Deletes the inclusive range; ids 10 to 13, for example, remove four records.
                    // A delete that throws ends the loop.
                    for (int i = mediaTask.stream.firstRecordId; i <= mediaTask.stream.lastRecordId; ++i)
                    {
                        rs.deleteRecord(i);
                    }
                }
                catch (Exception rmsx)
                {
                    rmsx.printStackTrace();
                }
 
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception alrs)
                {
 
                }
            }
        }
        catch (Exception r)
        {
            // If checking the conditions itself threw, the records are deleted the same way.
            try
            {
                rs = RecordStore.openRecordStore("store00", true);
                for (int i = mediaTask.stream.firstRecordId; i <= mediaTask.stream.lastRecordId; ++i)
                {
                    rs.deleteRecord(i);
                }
            }
            catch (Exception rmsx)
            {
                r.printStackTrace();
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception alrs)
            {
 
            }
            r.printStackTrace();
        }
        // Asks the VM to collect garbage before the previous form is shown again.
        System.gc();
        Display.getDisplay(midlet).setCurrent(returnForm);
        
    }
    
    /**
     * Dispatches on the identity of the command object. Most branches either switch screens
     * directly or start a new thread that builds the next screen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == downloadPicCommand || c == playPicCommand)
        {
            // Picture commands refer to the article loader's picture list. Its row index, as a
            // string, is the key into picMap.
            MediaItem ma = (MediaItem) articleLoader.picMap.get(articleLoader.picGroup.getSelectedIndex() + "");
            // Download starts mode 4 and play mode 1, the same modes the episode commands use.
            if (c == downloadPicCommand)
            {
                mediaTask = new MediaPlayerThread(midlet, 4, ma);
            }
            else
            {
                mediaTask = new MediaPlayerThread(midlet, 1, ma);
            }
            mediaTask.start();
        }
        else if (c == openLinkCommand)
        {
            // Converts the newest-first row back to its index in episodes.
            FeedParser entry = (FeedParser) episodes.elementAt(episodes.size() - episodeList.getSelectedIndex() - 1);
            try
            {
               midlet.platformRequest(entry.entries.get("link") + "");
            }
            catch (Exception cloe)
            {
                Alert alert = new Alert("Error", "Browser could not be loaded for " + entry.entries.get("link"), null, null);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
                return;
            }
        }
        else if (c == backToAddFormCommand)
        {
            Display.getDisplay(midlet).setCurrent(midlet.addFeedForm);
        }
        else if (c == selectCommand)
        {
            // Starts an article thread that is given this loader.
            articleLoader = new ArticleLoader(this);
            articleLoader.start();
        }
        else if (c == backToSearchFormCommand)
        {
            showSearchForm();
        }
        else if (c == similarCommand)
        {
            FeedParser entry = (FeedParser) episodes.elementAt(episodes.size() - episodeList.getSelectedIndex() - 1);
            // The enclosure's type and url resolve the media type; the episode title and that type
            // are passed to the similar-items fetch.
            Hashtable enclosure = (Hashtable) entry.entries.get("enclosure");
            System.out.println(enclosure.get("type"));
            System.out.println(entry.entries.get("title"));
            String mediaType = enclosure.get("type").toString();
            String resolvedType = midlet.mediaResolver.resolveMimeType(mediaType, enclosure.get("url") + "");
            episodeTitle = entry.entries.get("title") + "";
            similarMediaType = resolvedType;
            downloadTask = midlet.selector = new FetchListThread(midlet, episodeTitle, similarMediaType, "ALL");
            downloadTask.start();
        }
        else if (c == mainMenuCommand)
        {
            // Closes this loader's network objects before leaving; failures, including those from
            // null fields, are ignored.
            try
            {
                connection.close();
            } catch (Exception e)
            {

            }
            try
            {
                inputStream.close();
            } catch (Exception e)
            {

            }
            midlet.showMainMenu();
        }
        else if (c == playCommand || c == downloadCommand)
        {
            FeedParser entry = (FeedParser) episodes.elementAt(episodes.size() - episodeList.getSelectedIndex() - 1);
            Hashtable enclosure = (Hashtable) entry.entries.get("enclosure");
            String mediaType = enclosure.get("type") + "";
            String mediaUrl = "";
            String len = "0";
            // RSS enclosures supply url and length. Atom ones are read from href and keep the
            // length 0.
            if (entry.feedKind == 0)
            {
                mediaUrl = enclosure.get("url") + "";
                len = enclosure.get("length") + "";
            } else
            {
                mediaUrl = enclosure.get("href") + "";
            }

            String resolvedType = midlet.mediaResolver.resolveMimeType(mediaType, mediaUrl);
            // The URL is passed through decodeEntities, and the feed's orig URL travels with the
            // item.
            MediaItem ma = new MediaItem(StringUtil.decodeEntities(mediaUrl), entry.entries.get("title") + "", len, "nofilespecified", mediaType, entry.entries.get("orig") + "");
            // Images skip the format check. Any other type must resolve to a type listed in
            // midlet.supportedMimeTypes.
            if (!midlet.supportedMimeTypes.contains(resolvedType) && !mediaType.startsWith("image"))
            {
                Alert alert = new Alert("Error", resolvedType + " playback not supported", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
                return;
            }
            if (c == downloadCommand)
            {
                mediaTask = new MediaPlayerThread(midlet, 4, ma);
            }
            else
            {
                mediaTask = new MediaPlayerThread(midlet, 1, ma);
            }
            mediaTask.start();
        }
        else if (c == subscriptionSelectCommand)
        {
            // The selected row index is the key into subscriptionUrls, giving the feed URL to
            // load.
            midlet.feedLoader = new FeedLoader(midlet, "GETCAST", subscriptionUrls.get(subscriptionList.getSelectedIndex() + "") + "", 0, false);            
            midlet.feedLoader.start();
        }
        else if (c == backToEpisodesCommand)
        {
            // Closes the article loader's image connection and stream before dropping it.
            if (articleLoader!= null)
            {
                if (articleLoader.imageStream != null)
                {
                    try
                    {
                        articleLoader.imageConnection.close();
                    }
                    catch (Exception alrs)
                    {
 
                    }
                    try
                    {
                        articleLoader.imageStream.close();
                    }
                    catch (Exception e)
                    {
                    }

                }
                articleLoader = null;
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (Exception e)
                {

                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {

                }
            }
            Display.getDisplay(midlet).setCurrent(episodeList);
        }
        else if (c == addFeedCommand)
        {
            midlet.addFeedForm = new Form("Add Feed");
            midlet.addFeedForm.append("Enter the URL of the feed to add");
            searchField = new TextField("Feed URL", "http://", 1000, TextField.ANY);
            midlet.addFeedForm.append(searchField);
            midlet.addFeedForm.addCommand(okCommand);
            midlet.addFeedForm.addCommand(backToSubscriptionsCommand);
            midlet.addFeedForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(midlet.addFeedForm);
        }
        else if (c == searchFeedCommand)
        {
            showSearchForm();
        }
        else if (c == searchCommand)
        {
            // A new term starts at the first page.
            page = 1;
            midlet.feedLoader = new FeedLoader(midlet, "SEARCHFEEDS", searchField.getString(), page, false);
            midlet.feedLoader.start();
        }
        else if (c == okCommand)
        {
            // typeIn is true here, marking the URL as typed by the user.
            midlet.feedLoader = new FeedLoader(midlet, "ADDFEED", searchField.getString(), 0, true);
            midlet.feedLoader.start();
        }
        else if (c == nextPageCommand)
        {
            ++page;
            // feedUrl still holds the search term at this point.
            midlet.feedLoader = new FeedLoader(midlet, "SEARCHFEEDS", feedUrl, page, false);
            midlet.feedLoader.start();
        }
        else if (c == resultSelectCommand)
        {
            // searchResults keys match row indexes; a row without an entry is ignored.
            Object value = searchResults.get(searchResultList.getSelectedIndex() + "");
            if (value == null)
            {
                return;
            }
            if (value instanceof NamePair)
            {
                // A NamePair's value is the feed URL to add, with typeIn false so errors lead back
                // to the subscriptions.
                midlet.feedLoader = new FeedLoader(midlet, "ADDFEED", ((NamePair) value).value, 0, false);
                midlet.feedLoader.start();
            }
            else
            {
                try
                {
                    midlet.platformRequest(((KeyValuePair) value).value);
                }
                catch (Exception cloe)
                {
                    Alert alert = new Alert("Error", "Browser could not be loaded.", null, null);
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(midlet).setCurrent(alert);
                }
            }
        }
        else if (c == backToSubscriptionsCommand)
        {
            // A new loader rebuilds the subscription list from the stores.
            midlet.feedLoader = new FeedLoader(midlet, "GETCASTS", null, 0, false);
            midlet.feedLoader.start();
        }
        else if (c == deleteSubscriptionCommand)
        {
            // Delete only shows a confirmation; confirmDeleteCommand removes the record using the
            // subscriptionList selection, which stays in place behind the alert.
            Alert alert = new Alert("Confirm Delete", "Delete? Are you sure?", null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(backToSubscriptionsCommand);
            alert.addCommand(confirmDeleteCommand);
            alert.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(alert);
        }
        else if (c == confirmDeleteCommand)
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("rss", true);
                // Removes the subscription record and, when the feed has an id, its whole episode
                // cache. The RSIDS record stays, so a later subscription to the same URL reuses
                // that id.
                rs.deleteRecord(Integer.parseInt(subscriptionRecordIds.get(subscriptionList.getSelectedIndex() + "") + ""));
                String feedDel = subscriptionUrls.get(subscriptionList.getSelectedIndex() + "") + "";
                if (recordIdsByUrl.get(feedDel) != null)
                {
                    RecordStore.deleteRecordStore("rsscache" + recordIdsByUrl.get(feedDel));
                }
            }
            catch (Exception e)
            {
                Alert alert = new Alert("Error", "Can't delete " + e, null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(alert);
                e.printStackTrace();
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception rmsx)
            {
 
            }
            // The list is rebuilt in a new loader whether or not the delete succeeded.
            midlet.feedLoader = new FeedLoader(midlet, "GETCASTS", null, 0, false);
            midlet.feedLoader.start();
            
        }
        else if (c == autoSyncCommand)
        {
            PodSelector podSelector = new PodSelector(midlet);
            podSelector.start();
        }        
    }
    /**
     * Builds a fresh, empty search form each time; its text field replaces searchField, which
     * searchCommand reads.
     */
    private void showSearchForm() {
        searchForm = new Form("Search Feeds");
        searchField = new TextField("Enter a term", "", 50, TextField.ANY);
        searchForm.append(searchField);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(backToSubscriptionsCommand);
        searchForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(searchForm);
    }
}
