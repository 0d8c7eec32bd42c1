/*
 * Hands a tap on a page's <video> to the app, which plays it over the page
 * (AppStudioWebView "html5Video://" notification with the video's frame).
 */
document.addEventListener('click', function (e) {
    var v = e.target;
    if (!v || v.nodeName !== 'VIDEO') { return; }
    e.preventDefault();
    var r = v.getBoundingClientRect();
    var source = v.querySelector('source');
    var src = v.getAttribute('src') || (source && source.getAttribute('src')) || '';
    /* The first tap creates the app's player ("play"); later taps pause or resume it. */
    var action = v.getAttribute('data-pr-started') ? 'toggle' : 'play';
    v.setAttribute('data-pr-started', '1');
    PR.notifyApp('html5Video://' + JSON.stringify({
        x: Math.round(r.left + window.scrollX), y: Math.round(r.top + window.scrollY),
        width: Math.round(r.width), height: Math.round(r.height),
        src: encodeURIComponent(src), action: action
    }));
}, true);
