package ru.selmevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules behind printing a page's document. */
public class PrintRulesTest {

    @Test
    public void printHtmlLosesActiveContent() {
        assertEquals("<p> </p> <img src=\"#\"> <a href='#'>a</a>", AsarSecurityUtils.sanitizePrintHtml(
                "<p><SCRIPT type=x>a</script ></p> <img src=\"&#106;avascript:x\"> <a href='vbscript:x'>a</a>"));
        assertEquals("<meta charset=utf-8> ", AsarSecurityUtils.sanitizePrintHtml(
                "<meta charset=utf-8><meta http-equiv=\"refresh\" content=\"0;url=x\">"));
        assertEquals(" x ", AsarSecurityUtils.sanitizePrintHtml("<iframe src=a></iframe>x<base href=\"/\">"));
        assertEquals("<a href=\"#\">", AsarSecurityUtils.sanitizePrintHtml("<a href=JavaScript&colon;x>"));
        assertEquals("<!-- <script>x</script> -->", AsarSecurityUtils.sanitizePrintHtml("<!-- <script>x</script> -->"));
        assertEquals("<scriptx>", AsarSecurityUtils.sanitizePrintHtml("<scriptx>"));
        assertNull(AsarSecurityUtils.sanitizePrintHtml("<script>only</script>"));
        assertNull(AsarSecurityUtils.sanitizePrintHtml(new String(new char[AsarSecurityUtils.MAX_PRINT_HTML_CHARS + 1]).replace('\0', 'a')));
    }

    @Test
    public void jobNameComesFromTheTitleOrFallback() {
        assertEquals("A & B", AsarSecurityUtils.extractHtmlTitle("<TITLE lang=ru>\n A &amp;  B </title>"));
        assertEquals("ab", AsarSecurityUtils.extractHtmlTitle("<title>a/b</title>"));
        assertNull(AsarSecurityUtils.extractHtmlTitle("<titles>x</titles>"));
        assertNull(AsarSecurityUtils.extractHtmlTitle("<title> / </title>"));
        assertNull(AsarSecurityUtils.extractHtmlTitle("<title>open"));
        assertEquals(AsarSecurityUtils.DEFAULT_PRINT_JOB_NAME, AsarSecurityUtils.sanitizePrintJobName(" \u0001 "));
        assertEquals(AsarSecurityUtils.MAX_PRINT_JOB_NAME_CHARS,
                AsarSecurityUtils.sanitizePrintJobName(new String(new char[100]).replace('\0', 'x')).length());
    }
}
