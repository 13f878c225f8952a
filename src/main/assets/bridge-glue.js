// Lets a page that does not bundle Capacitor's JS runtime reach the app's plugins through the
// globals that native-bridge.js and the plugin headers give it:
//   window.Capacitor.Plugins.<Device|Game|Risk|Push>.<method>(options) -> Promise
//   window.Capacitor.Plugins.<name>.addListener(eventName, callback)
// A plugin that is already there (a bundled runtime, or an earlier injection) is left alone.
(function () {
  var cap = window.Capacitor;
  if (!cap || !cap.PluginHeaders) return;
  cap.Plugins = cap.Plugins || {};
  cap.PluginHeaders.forEach(function (header) {
    var name = header.name;
    if (['Device', 'Game', 'Risk', 'Push'].indexOf(name) < 0 || cap.Plugins[name]) return;
    var plugin = {};
    header.methods.forEach(function (method) {
      plugin[method.name] = function (options) {
        return cap.nativePromise(name, method.name, options || {});
      };
    });
    plugin.addListener = function (eventName, callback) {
      return cap.addListener(name, eventName, callback);
    };
    cap.Plugins[name] = plugin;
  });
})();
