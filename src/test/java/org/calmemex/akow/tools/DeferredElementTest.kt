/*
 * Checks that DeferredElement runs its lookup lambda again on each call, so actions, reads, nested
 * searches and screenshots reach whatever element matches at that moment. Every test shares one
 * headless Chrome driver from the companion and loads its own page through a data URL first. The
 * driver quits once, after the whole class. A failed lookup must surface as
 * DefferredElementException naming the find strategy.
 */
package org.calmemex.akow.tools

import org.junit.AfterClass
import org.junit.Test
import org.openqa.selenium.By
import org.openqa.selenium.NoSuchElementException
import org.openqa.selenium.OutputType
import org.openqa.selenium.WebElement
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DeferredElementTest {
    companion object {
        /**
         * This driver is shared across tests, so no test may rely on the page that another test
         * left behind.
         */
        val driver = ChromeDriver(ChromeOptions().addArguments("--headless", "--no-sandbox"))

        @JvmStatic
        @AfterClass
        fun quit() = driver.quit()
    }

    private fun open(html: String) = driver.get("data:text/html,$html")

    /**
     * The label paired with the lookup is the text that failures report after "findStrategy=".
     */
    private fun deferred(id: String) = DeferredElement({ driver.findElement(By.id(id)) } to "id=$id")

    @Test
    fun actsOnTheElementFoundAtEachCall() {
        // This is created before its page exists, so construction must not look up the element
        // yet.
        val input = deferred("in")
        open("<input id=in onclick=\"value+='!'\">")
        input.sendKeys("abc")
        input.clear()
        input.click()
        // Clear empties "abc", so the click handler's '!' becomes the whole value.
        assertEquals("!", input.getAttribute("value"))
        // This swaps in a new node, so a cached element would go stale. Getting "newer" proves the
        // lookup ran again.
        driver.executeScript("document.body.innerHTML='<input id=in value=new>'")
        input.sendKeys("er")
        assertEquals("newer", input.getAttribute("value"))
    }

    @Test
    fun readsTheElement() {
        open("<select multiple><option id=o title=t style=color:red selected>Hi</option></select>")
        val option = deferred("o")
        assertEquals("Hi", option.text)
        assertEquals("option", option.tagName)
        assertEquals("t", option.getAttribute("title"))
        assertNull(option.getAttribute("alt"))
        assertEquals("rgba(255, 0, 0, 1)", option.getCssValue("color"))
        assertTrue(option.isDisplayed && option.isEnabled && option.isSelected)
        assertTrue(option.rect.height > 0)
    }

    @Test
    fun searchesInsideTheElement() {
        open("<p>out</p><div id=d><p>a</p><p>b</p></div>")
        val div = deferred("d")
        assertEquals("a", div.findElement<WebElement>(By.tagName("p")).text)
        assertEquals(listOf("a", "b"), div.findElements<WebElement>(By.tagName("p"))!!.map { it.text })
    }

    @Test
    fun takesAPngScreenshot() {
        open("<p id=p>shot</p>")
        val png = deferred("p").getScreenshotAs(OutputType.BYTES)
        // A PNG starts with one byte and then the ASCII letters "PNG", so bytes 1 to 3 are
        // checked.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun failureNamesTheFindStrategy() {
        open("<p>")
        val e = assertFailsWith<DeferredElement.DefferredElementException> { deferred("gone").click() }
        assertTrue(e.cause is NoSuchElementException)
        // The message is the cause's message, a newline, and then the strategy label.
        assertEquals("${e.cause!!.message}\nfindStrategy=id=gone", e.message)
    }
}
