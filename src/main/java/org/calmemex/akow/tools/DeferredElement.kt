/*
 * Implements Selenium's WebElement by forwarding each call to an element fetched fresh from a
 * supplied lookup function, so no found element is held between calls. The pair holds that
 * function and a text description of how the element is found. Most calls go through a wrapper
 * that rethrows any failure with the description added to the message.
 */
package org.calmemex.akow.tools

import org.openqa.selenium.By
import org.openqa.selenium.Dimension
import org.openqa.selenium.OutputType
import org.openqa.selenium.Point
import org.openqa.selenium.Rectangle
import org.openqa.selenium.WebElement

/**
 * an Element which tries to resolve itself as late as possible.
 *
 * every time a single action is performed or consulted over an Element
 * it tries to resolve itself at the time of invoking the function.
 */
class DeferredElement(private val strategyDesc: Pair<() -> WebElement, String>) : WebElement {
    /**
     * Keeps the original exception as its cause, so the underlying Selenium error type stays
     * reachable.
     */
    class DefferredElementException(msg: String, throwable: Throwable) : RuntimeException(msg, throwable)

    /**
     * Runs the lookup on every call and caches nothing, so two calls on one instance may reach
     * different page elements.
     */
    private fun getElement(): WebElement {
        return this.strategyDesc.first()
    }

    /**
     * Catches only Exception subclasses, so Errors pass through unchanged; the new message is the
     * original message, a newline, then findStrategy= and the description, and a null original
     * message appears as "null".
     */
    private fun <T> wrapException(func: () -> T): T {
        try {
            return func()
        } catch (e: Exception) {
            throw DefferredElementException(
                """${e.message}
findStrategy=${this.strategyDesc.second}""", e
            )
        }
    }

    override fun isDisplayed(): Boolean {
        return wrapException { getElement().isDisplayed }
    }

    override fun clear() {
        wrapException { getElement().clear() }
    }

    override fun submit() {
        wrapException { getElement().submit() }
    }

    override fun getLocation(): Point {
        return wrapException { getElement().location }
    }

    /**
     * Calls the lookup without the wrapper, so a failure here propagates as thrown, without the
     * description.
     */
    override fun <X : Any?> getScreenshotAs(target: OutputType<X>?): X {
        return getElement().getScreenshotAs(target)
    }

    /**
     * Also unwrapped, and the result comes from the element found now, not a deferred one.
     */
    override fun <T : WebElement?> findElement(by: By?): T {
        return getElement().findElement(by)
    }

    override fun click() {
        wrapException { getElement().click() }
    }

    override fun getTagName(): String? {
        return wrapException { getElement().tagName }
    }

    override fun getSize(): Dimension {
        return wrapException { getElement().size }
    }

    override fun getText(): String {
        return wrapException { getElement().text }
    }

    override fun isSelected(): Boolean {
        return wrapException { getElement().isSelected }
    }

    override fun isEnabled(): Boolean {
        return wrapException { getElement().isEnabled }
    }

    override fun sendKeys(vararg keysToSend: CharSequence?) {
        return wrapException { getElement().sendKeys(*keysToSend) }
    }

    override fun getAttribute(name: String): String? {
        return wrapException { getElement().getAttribute(name) }
    }

    override fun getRect(): Rectangle {
        return wrapException { getElement().rect }
    }

    override fun getCssValue(propertyName: String): String {
        return wrapException { getElement().getCssValue(propertyName) }
    }

    /**
     * Unwrapped as well; the list is built from a single lookup.
     */
    override fun <T : WebElement> findElements(by: By): MutableList<T>? {
        return getElement().findElements(by)
    }
}
