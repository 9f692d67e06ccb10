/* Run at the end of a question stem page (CssUtil puts it before </body>, its lines joined, so every
   statement ends with a semicolon): the page is laid out at the screen's width. */
(function () {
    var viewport = document.createElement('meta');
    viewport.name = 'viewport';
    viewport.content = 'width=device-width, initial-scale=1';
    document.getElementsByTagName('head')[0].appendChild(viewport);
})();
