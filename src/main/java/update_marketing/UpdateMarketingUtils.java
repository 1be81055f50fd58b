/*
 * Static helpers for a view that pages through external web sites: picking the site URLs from two
 * property files, laying out numbered page buttons beside back and next buttons, and checking that
 * a URL answers over HTTP or that a file path exists. getExternalSiteURLs yields the page list;
 * manageGoogleButtons rebuilds the numbered buttons for that list and ends by calling
 * validateNavigationButtons, which each page button also calls right after
 * GoogleButtonHandler.jumpToPage. The google_buttons list is shared by those two methods and the
 * button listeners, and every access to it is guarded by the list's own monitor.
 */
package update_marketing;

import com.jniwrapper.win32.ie.Browsers;
import com.jniwrapper.win32.winhttp.ProxySettings;
import com.jniwrapper.win32.winhttp.WinHttpException;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import pdthinclient.displayplugin.ResizableXYConstraints;

public class UpdateMarketingUtils {

    /** The maximum number of Buttons */
    private static final int MAX_GOOGLE_BUTTONS = 5;    
    
    /**
     * Reads the url's out of webpage.properties, which match the values of the start_wow.lax
     * @return
     * @throws IOException
     */
    public static String[] getExternalSiteURLs() throws IOException {
        List<String> siteURLs = new ArrayList<String>();
        File webpageProperties = new File("webpage.properties");
        File startWoWLax = new File("start_wow.lax");
        
        // When webpage.properties is missing but start_wow.lax exists, neither branch runs and an
        // empty array is returned; only a missing start_wow.lax throws.
        if (webpageProperties.exists() == true && startWoWLax.exists() == true) {
            String wowLanguage = null, wowCompany = null, wowSpecial = null;
            Properties properties = null;
            
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(webpageProperties);
                properties = new Properties();
                properties.load(fis);
                // Each stream is closed and set to null as soon as it has been read, so the
                // finally block only closes a stream left open by an exception.
                fis.close();
                fis = null;
                
                fis = new FileInputStream(startWoWLax);
                Properties startWoWProperties = new Properties();
                startWoWProperties.load(fis);
                fis.close();
                fis = null;
            
                // Missing entries default to the empty string, so the comparisons below never see
                // null from this side.
                wowLanguage = startWoWProperties.getProperty("language", "");
                wowCompany = startWoWProperties.getProperty("company", "");
                wowSpecial = startWoWProperties.getProperty("special_function", "");            

            } catch(FileNotFoundException e) {
                // Read failures are printed and give null rather than an array, so callers have to
                // handle null as well as an empty array.
                e.printStackTrace();
                return null;
            } catch(IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            
            // Properties gives its keys in no fixed order; sorting them without regard to case
            // makes the returned URLs follow the alphabetical order of their keys.
            ArrayList list = Collections.list(properties.keys());
            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
            String key, webLanguage, webCompany, webSpecial;
            String[] parts;

            for (int i = 0 ; i < list.size(); i++) {
                key = list.get(i).toString();
                webLanguage = webCompany = webSpecial = null;
                
                // A key is split on dots: part 0 is ignored, parts 1 to 3 are language, company
                // and special function, and later parts are ignored. Example: with language=de,
                // company=abc and special_function=none in start_wow.lax, key url.de.x.none
                // matches because x in any part matches every value, while url.en.abc.none does
                // not.
                parts = key.split("\\.");
                for(int j = 0; j < parts.length; j++){
                    switch (j) {
                    case 1:
                        webLanguage = parts[j];
                        break;
                    case 2:
                        webCompany = parts[j];
                        break;
                    case 3:
                        webSpecial = parts[j];
                        break;
                    }
                }
                
                // A key with fewer than four parts leaves at least one field null and is only
                // reported on standard output, never added.
                if (webLanguage != null && webCompany != null && webSpecial != null) {
                    if ((wowLanguage.equals(webLanguage) || webLanguage.equals("x")) && 
                            (wowCompany.equals(webCompany) || webCompany.equals("x")) &&
                                (wowSpecial.equals(webSpecial) || webSpecial.equals("x"))) {
                        siteURLs.add(properties.get(key).toString());
                    }  
                }
                else {
                    System.out.println("Wrong key-format in webpage.properties: " + key);
                }
            }
        } else if (startWoWLax.exists() == false) {
            throw new FileNotFoundException("Could not load start_wow.lax!");
        }

        return siteURLs.toArray(new String[0]);
    }


    /**
     * Manages the Buttons, which will swap the site
     * @param current_page
     * @param google_buttons
     * @param web_pages
     * @param back_btn
     * @param next_btn
     * @param buttonX
     * @param buttonY
     * @param handler
     */
    public static synchronized void manageGoogleButtons(final int current_page, final List<JButton> google_buttons, final List<String> web_pages, 
            final JButton back_btn, final JButton next_btn, int buttonX, int buttonY, GoogleButtonHandler handler) {
        // The back button's parent is the container that receives the page buttons and the back
        // button; next_btn is never moved, only shown, hidden and enabled.
        final Container parent = back_btn.getParent();
        final int backButtonX;
        
        // if one site is available don't show any buttons
        if (web_pages.size() == 1) {
            // This path returns without removing page buttons left from an earlier call;
            // validateNavigationButtons then hides only back and next.
            validateNavigationButtons(current_page, google_buttons, web_pages, back_btn, next_btn);
            return;
        }

        try {
            // All Swing changes here go through invokeAndWait, which throws an Error on the event
            // thread, so this method must be called from another thread; being static
            // synchronized, two calls never rebuild the buttons at once.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    parent.remove(back_btn);
                    
                    synchronized (google_buttons) {
                        for(int i = 0; i < google_buttons.size(); i++) {
                            parent.remove(google_buttons.get(i));
                        }
                        google_buttons.clear();
                    }
                }
            });
            
            // At most MAX_GOOGLE_BUTTONS buttons are made: with 8 pages i starts at 4, giving
            // buttons 1 to 5, and with 3 pages at 2. An empty page list gives -1, so no button is
            // made but the back button is still re-added.
            int i = web_pages.size() > MAX_GOOGLE_BUTTONS ? MAX_GOOGLE_BUTTONS - 1 : web_pages.size() - 1;

            // Buttons are made from the highest number down, so google_buttons holds them in
            // descending label order, which validateNavigationButtons relies on.
            for (; i >= 0 ; i--) {
                final int new_page = i;
                // create google button
                final JButton pageButton = new JButton(i + 1 + "");
                pageButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // new_page is zero-based, one less than the number shown on the button.
                        handler.jumpToPage(new_page);
                        validateNavigationButtons(new_page, google_buttons, web_pages, back_btn, next_btn);
                    }
                });

                synchronized (google_buttons) {
                    google_buttons.add(pageButton);                    
                }

                // move x
                buttonX -= 60;
                // buttonX changes on every pass, so a final copy is needed for the Runnable to
                // capture.
                final int pageX = buttonX;
                SwingUtilities.invokeAndWait(new Runnable() {public void run() {
                    parent.add(pageButton, new ResizableXYConstraints(pageX, buttonY + 1, 52, 30));
                }});
            } // end for
            
            // move back-button x
            buttonX -= 40;
            backButtonX = buttonX;
            SwingUtilities.invokeAndWait(new Runnable() {public void run() {
                parent.add(back_btn, new ResizableXYConstraints(backButtonX, buttonY, 32, 32));            
                // This runs on the event thread, so validateNavigationButtons executes its
                // Runnable directly instead of waiting on itself.
                validateNavigationButtons(current_page, google_buttons, web_pages, back_btn, next_btn);            
                // invalidate followed by doLayout makes the parent place the new buttons by their
                // constraints right away.
                parent.invalidate();            
                parent.doLayout();
            }});
            
            
        } catch (InterruptedException e1) {  
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {  
            e1.printStackTrace();
        }            
    }
    
    /**
     * Adapt the navigation buttons or hide them if not needed
     * @param current_page
     * @param google_buttons
     * @param web_pages
     * @param back_btn
     * @param next_btn
     */
    public static void validateNavigationButtons(final int current_page, final List<JButton> google_buttons, final List<String> web_pages, final JButton back_btn, final JButton next_btn) {
        // All checks sit in one Runnable so they can run on the event thread whether the caller is
        // on it or not; see the dispatch at the end.
        Runnable r = new Runnable() {
            @Override
            public void run() {                
                int size = web_pages.size();

                // With exactly one page both arrows are hidden and button labels are left as they
                // are; any other size, zero included, shows both.
                if (size == 1) {
                    next_btn.setVisible(false);
                    back_btn.setVisible(false);
                    return;
                }
                else {
                    next_btn.setVisible(true);
                    back_btn.setVisible(true);
                }

                // Next is enabled only while a later page exists, e.g. with 4 pages only for pages
                // 0 to 2; back is enabled for every page after the first.
                if (size > 1 && current_page < size - 1) {
                    next_btn.setEnabled(true);
                }
                else {
                    next_btn.setEnabled(false);
                }

                if (current_page > 0) {
                    back_btn.setEnabled(true);
                }
                else {
                    back_btn.setEnabled(false);
                }

                synchronized (google_buttons) {
                    JButton pageButton;
                    // i walks page indexes from the last button down to 0 while the list is read
                    // from its start, so with labels stored in descending order each i reaches the
                    // button labelled i + 1. Example: buttons stored as 3, 2, 1 with current_page
                    // 1 read 1, [2], 3; a current_page of 5 or more brackets no label.
                    for(int i = google_buttons.size() - 1; i >= 0; i--){
                        pageButton = google_buttons.get(google_buttons.size() - 1 - i);
                        if(i == current_page) {
                            pageButton.setText("[" + (i + 1) + "]");
                        } else {
                            pageButton.setText((i + 1) + "");
                        }
                    }
                }
            }
        };
        
        // Page button listeners already run on the event thread, where invokeAndWait would throw,
        // so the Runnable is then called directly.
        if (SwingUtilities.isEventDispatchThread() == true) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 
     * Checks if the site is available
     * @param path
     * @return
     * @throws WinHttpException
     * @throws IOException
     */
    public static boolean checkIfSiteIsAvailable(String path) throws WinHttpException, IOException {
        HttpURLConnection urlConnection = null;
        String defaultHost = null, defaultPort = null;
        // This switch is static and applies to every HttpURLConnection in the JVM, not only to
        // this request.
        HttpURLConnection.setFollowRedirects(true);
        
        try{
            // The JVM-wide proxy properties are saved and temporarily replaced with the browser's
            // proxy settings. The finally block restores them, and removes those that were not set.
            defaultHost = System.getProperties().getProperty("http.proxyHost");
            defaultPort = System.getProperties().getProperty("http.proxyPort");
            
            ProxySettings settings = Browsers.getProxySettings();
            // Without a browser proxy URL, whatever proxy properties the JVM already has stay in
            // effect for this request.
            if (settings.getURL() != null) {
                System.getProperties().put("http.proxyHost", settings.getURL());
                System.getProperties().put("http.proxyPort", String.valueOf(settings.getPort())); 
            }

            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The connect step and the wait for the answer each give up after 3500 ms. Connection
            // failures propagate as IOException.
            urlConnection.setConnectTimeout(3500);
            urlConnection.setReadTimeout(3500);
            urlConnection.connect();

            // Any status below 400 counts as available, so 3xx answers pass too; 4xx and 5xx fall
            // through to false, while connection and timeout failures leave as IOException.
            if (urlConnection.getResponseCode() < 400) {
                return true;
            }
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }       
            
            if (defaultHost != null) {
                System.getProperties().put("http.proxyHost", defaultHost);
            } else {
                System.getProperties().remove("http.proxyHost");
            }
            if (defaultPort != null) {
                System.getProperties().put("http.proxyPort", defaultPort);
            } else {
                System.getProperties().remove("http.proxyPort");
            }
        }
        return false;
    }
    
    /**
     * checks if file exists
     * @param filePath
     * @return true if the file exists false otherwise
     */
    public static boolean checkIsFile(String filePath) {
        try {
            File f = new File(filePath.substring(8));
            // isFile is false for a directory as well as for a missing path.
            if (!f.isFile()) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();                    
            return false;
        }
        return true;         
    }

    /**
     * Interface to jump to a Page which is available with an google-Button
     */
    public static interface GoogleButtonHandler {
        /**
         * page is the zero-based index of the clicked button's page; it is called on the event
         * thread before the labels and arrows are updated.
         */
        public void jumpToPage(int page);
    }
}
