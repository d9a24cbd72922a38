// Pager for InformationActivity. The activity injects "scenes" ({default, online: [pages]}) on
// every resource load and listens for page://N, read://, exit:// and link:// navigations.
var current = 0;

function pageOf(n) {
    return scenes.online[n];
}

function captionOf(page, key) {
    return page[key] ? page[key] : scenes['default'][key];
}

function isLast() {
    return current == scenes.online.length - 1;
}

function show(n) {
    current = n;
    var page = pageOf(n);
    location.href = 'page://' + n;
    document.getElementById('caption').textContent = page.caption ? page.caption : '';
    document.getElementById('content').style.display = 'block';
    document.getElementById('offline').style.display = 'none';
    document.getElementById('content').src = page.url;
    document.getElementById('button').textContent = captionOf(page, isLast() ? 'exitCaption' : 'btnCaption');
}

// The button marks the page read and moves on; on the last page it closes the pages.
function next() {
    if (isLast()) {
        location.href = 'exit://';
        return;
    }
    location.href = 'read://';
    setTimeout(function () { show(current + 1); }, 100);
}

function openLink() {
    location.href = 'link://';
}

// Called by the activity on a load error: the page's offline_url, or a message.
function offline() {
    var page = pageOf(current);
    if (page.offline_url) {
        document.getElementById('content').src = page.offline_url;
    } else {
        document.getElementById('content').style.display = 'none';
        document.getElementById('offline').style.display = 'block';
    }
}

function start() {
    if (typeof scenes === 'undefined') {
        setTimeout(start, 50);
        return;
    }
    show(0);
}

window.onload = start;
