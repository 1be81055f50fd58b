/*
 * Tests the marketing helpers on real files in the working directory, on plain Swing buttons and
 * on a local HTTP server. Site URL tests write start_wow.lax and webpage.properties, and the files
 * are deleted after every test. The proxy test sets a system property and clears it in finally, so
 * later tests see no proxy host.
 */
package update_marketing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** getExternalSiteURLs reads webpage.properties and start_wow.lax from the working directory. */
public class UpdateMarketingUtilsTest {

  /**
   * Relative paths, so these name files in the working directory, where getExternalSiteURLs reads
   * them.
   */
  File webpages = new File("webpage.properties");
  File lax = new File("start_wow.lax");

  @After
  public void removeFiles() {
    webpages.delete();
    lax.delete();
  }

  @Test
  public void siteUrlsMatchWithWildcardsInCaseInsensitiveKeyOrder() throws Exception {
    Files.write(lax.toPath(), "language=en\ncompany=acme\nspecial_function=sf\n".getBytes());
    // Keys have four dot parts: name, language, company, special function. a and B match; d
    // matches with x as a wildcard. c has the wrong language, short.en has too few parts, and e
    // and f differ in company or function.
    Files.write(webpages.toPath(), ("B.en.x.x=u2\na.en.acme.sf=u1\nc.de.x.x=no\nd.x.x.x=u4\nshort.en=no\ne.en.other.x=no\n"
        + "f.en.acme.other=no\n").getBytes());
    // Sorting a, B, d without regard to case gives u1, u2, u4.
    assertArrayEquals(new String[]{"u1", "u2", "u4"}, UpdateMarketingUtils.getExternalSiteURLs());
  }

  @Test(expected = FileNotFoundException.class)
  public void missingStartWowLaxIsReported() throws Exception {
    Files.write(webpages.toPath(), "a.x.x.x=u\n".getBytes());
    // webpage.properties exists but start_wow.lax does not, and FileNotFoundException must escape.
    UpdateMarketingUtils.getExternalSiteURLs();
  }

  @Test
  public void navigationButtonsFollowThePage() {
    JButton back = new JButton(), next = new JButton();
    // The buttons are listed last page first, so index 2 carries page 1's label.
    List<JButton> pageButtons = new ArrayList<JButton>(Arrays.asList(new JButton("3"), new JButton("2"), new JButton("1")));
    List<String> pages = Arrays.asList("p1", "p2", "p3");
    UpdateMarketingUtils.validateNavigationButtons(0, pageButtons, pages, back, next);
    assertTrue(next.isEnabled());
    assertFalse(back.isEnabled());
    // The current page's label is shown in brackets, and a page left behind gets its plain label
    // back, as checked at index 2 below.
    assertEquals("[1]", pageButtons.get(2).getText());
    UpdateMarketingUtils.validateNavigationButtons(1, pageButtons, pages, back, next);
    assertTrue(next.isEnabled() && back.isEnabled());
    assertEquals("[2]", pageButtons.get(1).getText());
    assertEquals("1", pageButtons.get(2).getText());
    UpdateMarketingUtils.validateNavigationButtons(2, pageButtons, pages, back, next);
    assertFalse(next.isEnabled());
    assertTrue(back.isEnabled());
    UpdateMarketingUtils.validateNavigationButtons(0, pageButtons, Arrays.asList("p1"), back, next);
    // With a single page, both arrows must be hidden, not only disabled.
    assertFalse(next.isVisible() || back.isVisible());
  }

  @Test
  public void proxyHostWithoutPortStaysAsItWasAfterTheCheck() throws Exception {
    // Port 0 takes any free local port; every path is answered with 200 and no body (length -1).
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    // Only a host is set, with no port, and the local site must still count as reachable.
    System.setProperty("http.proxyHost", "proxy.invalid");
    try {
      assertTrue(UpdateMarketingUtils.checkIfSiteIsAvailable("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
      assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
      // The check must leave the host as it was and must not add a proxyPort.
      assertNull(System.getProperty("http.proxyPort"));
    } finally {
      System.clearProperty("http.proxyHost");
      server.stop(0);
    }
  }
}
