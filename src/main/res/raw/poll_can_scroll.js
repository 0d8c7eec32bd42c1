/*
 * Reader bridge helpers called by the app (AppStudioWebView). The page talks to the app through
 * PR.notifyApp(url), set after this file; the app tells the pager whether the page itself can
 * scroll sideways through javascriptHandler.notifyAppCanScroll.
 */
var PR = window.PR || {};
window.PR = PR;
PR.Bridge = PR.Bridge || {};

var prPollTimer = null;
var prOnline = true;

/* True while the page has nothing to scroll horizontally, so the pager may take swipes. */
function prAppCanScroll() {
    var el = document.scrollingElement || document.documentElement;
    return el.scrollWidth <= window.innerWidth || window.scrollX <= 0
        || window.scrollX + window.innerWidth >= el.scrollWidth;
}

function beginPollingScrollState() {
    stopPollingScrollState();
    prPollTimer = setInterval(function () {
        window.javascriptHandler.notifyAppCanScroll(prAppCanScroll());
    }, 250);
}

function stopPollingScrollState() {
    if (prPollTimer) {
        clearInterval(prPollTimer);
        prPollTimer = null;
    }
}

function isOnline(online) {
    prOnline = online;
}

function onScreen() {
    if (typeof PR.onScreen === 'function') { PR.onScreen(); }
}

function offScreen() {
    if (typeof PR.offScreen === 'function') { PR.offScreen(); }
    var media = document.querySelectorAll('audio, video');
    for (var i = 0; i < media.length; i++) { media[i].pause(); }
}

/* Forces a relayout so elements hidden while off screen are drawn. */
function removeDocumentJigger() {
    document.body.style.display = 'none';
    document.body.offsetHeight;
    document.body.style.display = '';
}

function loadPageState(state) {
    if (state && typeof PR.loadState === 'function') { PR.loadState(state); }
}

/* Answers the app's features request with the page's PR.features, or "none". */
function getPrFeatures() {
    var f = PR.features ? JSON.stringify(PR.features) : 'none';
    PR.notifyApp('features://' + encodeURIComponent(f));
}

PR.Bridge.animateToElement = function (id) {
    var el = document.getElementById(id) || document.getElementsByName(id)[0];
    if (el) { el.scrollIntoView(true); }
};

function prWalkText(node, fn) {
    if (node.nodeType === 3) { fn(node); return; }
    if (node.nodeType !== 1 || /^(SCRIPT|STYLE)$/.test(node.nodeName)) { return; }
    for (var c = node.firstChild, next; c; c = next) { next = c.nextSibling; prWalkText(c, fn); }
}

function highlightAll(term) {
    if (!term) { return; }
    var lower = term.toLowerCase();
    prWalkText(document.body, function (text) {
        var i = text.data.toLowerCase().indexOf(lower);
        if (i < 0) { return; }
        var match = text.splitText(i);
        match.splitText(term.length);
        var mark = document.createElement('span');
        mark.className = 'pr-highlight';
        mark.style.backgroundColor = 'yellow';
        match.parentNode.replaceChild(mark, match);
        mark.appendChild(match);
    });
}

function unhighlightAll(term) {
    var marks = document.querySelectorAll('span.pr-highlight');
    for (var i = 0; i < marks.length; i++) {
        var m = marks[i];
        m.parentNode.replaceChild(m.firstChild, m);
    }
    document.body.normalize();
}
