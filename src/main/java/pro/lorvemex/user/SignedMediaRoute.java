/*
 * Checks a media URL string before turning it into a URL. It must be HTTPS on one fixed host with
 * the default port, with no user info or fragment, a non-empty query and an environment-specific
 * path. Any rejection or parse error becomes one IOException.
 */
package pro.lorvemex.user;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

/** Accepts only signed media object routes on the API host for the given environment. */
final class SignedMediaRoute {
  static final String ACCESS_ENDPOINT = "/v1/media/access-urls";

  /**
   * This overload always checks against BETA.
   */
  static URL checked(String media) throws IOException {
    return checked(media, WireRules.Environment.BETA);
  }

  static URL checked(String media, WireRules.Environment environment) throws IOException {
    try {
      URI uri = URI.create(media);
      if (!"https".equals(uri.getScheme())
          || !"api.petservice.example".equals(uri.getHost())
          || uri.getUserInfo() != null
          || uri.getPort() != -1 && uri.getPort() != 443
          || uri.getFragment() != null
          || uri.getRawQuery() == null
          || uri.getRawQuery().isEmpty()
          || !allowedRoute(uri, environment)) {
        throw new IllegalArgumentException();
      }
      return uri.toURL();
    } catch (RuntimeException error) {
      throw new IOException("媒体地址不属于当前环境");
    }
  }

  private static boolean allowedRoute(URI uri, WireRules.Environment environment) {
    if (environment == WireRules.Environment.BETA) {
      // In BETA only this exact raw path passes, and the query only has to be non-empty.
      return "/beta/test-media/object".equals(uri.getRawPath());
    }
    // The path must also be unchanged by normalizing, which rejects a final ".." segment that the
    // file-name pattern would otherwise accept.
    if (!uri.getRawPath()
            .matches("/v1/media/object/users/MYG[0-9]{8}(?:/[a-zA-Z0-9_-]+)*/[a-zA-Z0-9_.-]+")
        || !uri.getRawPath().equals(uri.normalize().getRawPath())) {
      return false;
    }
    for (String parameter : uri.getRawQuery().split("&")) {
      // At least one x-oss-signature parameter with exactly 64 hex characters is required; other
      // parameters are ignored.
      if (parameter.matches("x-oss-signature=[a-fA-F0-9]{64}")) return true;
    }
    return false;
  }

  private SignedMediaRoute() {}

  /**
   * Only these 4xx codes return true; 408 or 500, for example, return false.
   */
  static boolean definitelyRejected(int code) {
    return code == 400 || code == 401 || code == 403 || code == 404 || code == 413 || code == 415
        || code == 422 || code == 429;
  }
}
