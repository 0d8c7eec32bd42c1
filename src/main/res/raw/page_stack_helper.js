/*
 * Paged (stacked) pages: a page a whole number of screens high scrolls one screen at a time
 * (called by the app on vertical flings).
 */
var PageStackHelper = {
    animateToScroll: function (forward) {
        var h = window.innerHeight;
        var target = (Math.round(window.scrollY / h) + (forward ? 1 : -1)) * h;
        target = Math.max(0, Math.min(target, document.body.scrollHeight - h));
        window.scrollTo({ top: target, behavior: 'smooth' });
    }
};
