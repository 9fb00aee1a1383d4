/*
 * Verifies access token strings against a service's verify context and keeps the results in a
 * cache keyed by token value and service name. On verify, the cache is read first: a cached
 * success is rechecked for expiry, and when grace time is allowed an expired entry is dropped so
 * the token is verified again. An uncached token is resolved into a JwtAccessToken, either a
 * parsed JWT or a reference lookup. It then runs through the context's verifiers in order until
 * one returns a result, and may then go to the context's fallback verification. The outcome is
 * cached and returned, and an empty outcome becomes a success.
 */
package org.jalrenor.access.token.verifier;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.token.TokenVerifyAuthResponse;
import org.jalrenor.access.common.token.TokenVerifyResponse;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.exception.InvalidReferenceTokenException;
import org.jalrenor.access.token.exception.InvalidTokenTypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.jalrenor.access.token.AccessTokenType.JWT_ACCESS_TOKEN;
import static org.jalrenor.access.token.AccessTokenType.REFERENCE_TOKEN;
import static org.jalrenor.access.token.verifier.VerifyFailureReason.EXPIRED;
import static org.jalrenor.access.token.verifier.VerifyFailureReason.PARSE;
import static org.jalrenor.access.token.verifier.VerifyFailureReason.REVOKED;
import static org.jalrenor.access.token.verifier.VerifyFailureReason.valueOfLabel;

/**
 * Verifies access tokens, caching the verification results.
 */
public class TokenVerificationManager {

    private static final Logger log = LoggerFactory.getLogger(TokenVerificationManager.class);

    /**
     * One instance is shared by every manager and used both to recheck cached successes and to
     * decide whether a cached token has expired for grace time.
     */
    private static final TokenExpiryVerifier TOKEN_EXPIRY_VERIFIER = new TokenExpiryVerifier();

    /**
     * The key is a TokenCachedContext pairing the raw token value with the service's formatted
     * name, so the same token gets a separate entry per service; the field is never null after
     * construction.
     */
    private final Cache<TokenCachedContext, TokenVerifyResult> verifyResultCache;

    /**
     * Creates a token verification manager.
     *
     * @param verifyResultCache cache of token verification results, or null for no caching
     */
    public TokenVerificationManager(@Nullable Cache<TokenCachedContext, TokenVerifyResult> verifyResultCache) {
        // With no cache supplied, a zero-size cache is used instead, so the rest of the class can
        // call put, getIfPresent and invalidate without null checks.
        this.verifyResultCache = verifyResultCache != null ? verifyResultCache : createNullCache();
    }

    private static Cache<TokenCachedContext, TokenVerifyResult> createNullCache() {
        // Guava evicts entries from a cache with maximum size 0 at once, so puts are not retained
        // and every lookup misses.
        return CacheBuilder.newBuilder().maximumSize(0).expireAfterWrite(0, TimeUnit.SECONDS).build();
    }

    /**
     * Verifies a token without using the cache.
     */
    public TokenVerifyResult verifyNoCache(@Nonnull String tokenValue,
            @Nonnull TokenVerifyContext verifyContext) {
        Objects.requireNonNull(tokenValue, "token value is required");
        // Skips both the cache read and the cache write; the result is computed the same way as on
        // a cache miss in verify.
        return handleNotCachedToken(tokenValue, verifyContext);
    }

    /**
     * Verify a given token using cache.
     *
     * @param tokenValue token to verify
     * @param allowTokenExpiryGraceTime true removes token from cache if expired and allows token refresh
     */
    public TokenVerifyResult verify(@Nonnull String tokenValue, @Nonnull TokenVerifyContext verifyContext,
            boolean allowTokenExpiryGraceTime) {
        Objects.requireNonNull(tokenValue, "token value is required");

        // This is null on a miss, and also when grace time is allowed and the cached token has
        // expired, in which case the entry has just been invalidated.
        TokenVerifyResult cachedResult = getCachedResult(tokenValue, verifyContext, allowTokenExpiryGraceTime);
        if (cachedResult != null) {
            return handleCachedToken(verifyContext, tokenValue, cachedResult);
        }

        // Only freshly computed results are written; failures are cached as well as successes, so
        // a token that failed once keeps failing from the cache until its entry leaves the cache.
        TokenVerifyResult tokenVerifyResult = handleNotCachedToken(tokenValue, verifyContext);
        cacheAndLogResult(tokenValue, verifyContext, tokenVerifyResult.getAccessToken(), tokenVerifyResult);
        return  tokenVerifyResult;
    }

    private TokenVerifyResult handleNotCachedToken(@Nonnull String tokenValue, @Nonnull TokenVerifyContext verifyContext) {
        // An empty option means no verifier has objected yet; doVerify keeps calling verifiers
        // only while it stays empty.
        VerifyOption<TokenVerifyResult> verifierResult = VerifyOption.empty();
        JwtAccessToken accessToken = null;
        try {
            // A reference token with a fallback function is not resolved locally: it is wrapped as
            // a reference payload holding only the raw value, with a REVOKED failure preset for
            // the fallback step.
            if (isReferenceToken(tokenValue) && verifyContext.fallBackFunction().isPresent()) {
                accessToken = AccessReferenceTokenPayloadImpl
                        .builder()
                        .tokenValue(tokenValue)
                        .build();
                verifierResult = VerifyOption.callFallback(TokenVerifyResultImpl.failure(null, REVOKED));
            } else {
                accessToken = getAccessTokenByTokenValue(tokenValue, verifyContext);
            }
        } catch (InvalidReferenceTokenException ignored) {
            verifierResult = VerifyOption.of(TokenVerifyResultImpl.failure(null, REVOKED));

        } catch (Exception e) {
            log.trace("Could not verify token", e);
            verifierResult = VerifyOption.of(TokenVerifyResultImpl.failure(null,  PARSE));
        }

        verifierResult = doVerify(verifyContext, verifierResult, accessToken);
        // Fallback comes after the verifiers because it works on their outcome, replacing a
        // failure or, in authentication flow, an empty outcome.
        verifierResult = verifyContext.ignoreFallback() ? verifierResult :  callFallbackIfNeeded(verifyContext, verifierResult, accessToken);
        return normalizeResult(verifierResult, accessToken);
    }

    private static boolean isReferenceToken(String tokenValue) {
        return AccessAuthenticationResolver.getAccessTokenType(tokenValue) == REFERENCE_TOKEN;
    }

    private void cacheAndLogResult(String tokenValue, TokenVerifyContext verifyContext, JwtAccessToken accessToken, TokenVerifyResult result) {
        printDebugLogIfEnabled("Token with ID '{}' verification {} (reason: {})",
                accessToken == null ? null : accessToken.getTokenId(), result.isSuccessful() ? "successful" : "failed", result.getReason());

        // The key must match the one built in getCachedResult, from the raw token value and the
        // service's formatted name, or later lookups miss.
        var tokenCachedContext = new TokenCachedContext(tokenValue, verifyContext.getServiceId().getFormattedName());
        verifyResultCache.put(tokenCachedContext, result);
    }

    private JwtAccessToken getAccessTokenByTokenValue(String tokenValue, TokenVerifyContext verifyContext) {
        JwtAccessToken accessToken;
        // The token type is derived from the raw string: reference tokens are resolved through the
        // context's lookup function, JWTs are parsed locally, and any other type throws.
        var tokenType = AccessAuthenticationResolver.getAccessTokenType(tokenValue);
        if (tokenType == REFERENCE_TOKEN) {
            accessToken = verifyContext.getTokenByReference(tokenValue);
        } else if (tokenType == JWT_ACCESS_TOKEN) {
            accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);
        } else {
            throw new InvalidTokenTypeException("Unknown token type");
        }
        return accessToken;
    }

    private TokenVerifyResult handleCachedToken(@Nonnull TokenVerifyContext verifyContext, String tokenValue, TokenVerifyResult cachedResult) {
        var accessToken = cachedResult.getAccessToken();
        printDebugLogIfEnabled("Using cached verify token result: tokenId={}, verified={}, reason={}",
                accessToken == null ? null : accessToken.getTokenId(), cachedResult.isSuccessful(), cachedResult.getReason());
        // Failed results are returned without an expiry recheck; only cached successes can go
        // stale.
        if (!cachedResult.isSuccessful()) {
            return cachedResult;
        }

        TokenCachedContext tokenToRemoveFromCache = new TokenCachedContext(tokenValue, verifyContext.getServiceId().getFormattedName());
        // A cached success must carry a token with a value; if it does not, the entry is removed
        // and an illegal state is thrown instead of serving it.
        if ((accessToken != null) && (accessToken.getTokenValue() != null)) {
            // A cached success may outlive its token, so expiry is checked on each hit; on expiry
            // the failure replaces the success in the cache, keyed by the token's own value, and
            // later hits return it directly.
            VerifyOption<TokenVerifyResult> failureResult = TOKEN_EXPIRY_VERIFIER.verify(accessToken, verifyContext);
            if (failureResult.isPresent()) {
                cachedResult = failureResult.get();
                var tokenCachedContext = new TokenCachedContext(accessToken.getTokenValue(),
                        verifyContext.getServiceId().getFormattedName());
                verifyResultCache.put(tokenCachedContext, cachedResult);
            }
        } else {
            verifyResultCache.invalidate(tokenToRemoveFromCache);
            throw new IllegalStateException("Result is successful and token doesn't exist");
        }
        return cachedResult;
    }

    private TokenVerifyResult getCachedResult(String tokenValue, TokenVerifyContext verifyContext, boolean allowTokenExpiryGraceTime) {
        TokenCachedContext tokenToVerify = new TokenCachedContext(tokenValue, verifyContext.getServiceId().getFormattedName());
        TokenVerifyResult cachedResult = verifyResultCache.getIfPresent(tokenToVerify);
        if (removeExpiredTokenFromCacheForTokenRefresh(tokenToVerify, cachedResult, allowTokenExpiryGraceTime)) {
            return null;
        }
        return cachedResult;
    }

    /**
     * Removes a cached token from the cache if it has expired and expiry grace time is allowed, so that
     * the token goes through full verification again.
     */
    private boolean removeExpiredTokenFromCacheForTokenRefresh(TokenCachedContext tokenToVerify, TokenVerifyResult cachedResult, boolean allowTokenExpiryGraceTime) {
        if (!allowTokenExpiryGraceTime) {
            log.trace("Not a create/refresh token request - do not remove expired tokens from cache");
            return false;
        }
        if (cachedResult == null) {
            log.trace("Token not cached");
            return false;
        }

        JwtAccessToken accessToken = cachedResult.getAccessToken();
        if ((accessToken == null) || (accessToken.getTokenValue() == null)) {
            printDebugLogIfEnabled("Cant get token expiration");
            return false;
        }

        // A cached failure for any other reason, such as SIGNATURE, is kept even with grace time
        // allowed; only successes and EXPIRED failures can be removed.
        if (!cachedResult.isSuccessful() && !cachedResult.getReason().equals(EXPIRED.label())) {
            printDebugLogIfEnabled("Token {} verification failed due to reason {}, not expiration.", accessToken.getTokenId(), cachedResult.getReason());
            return false;
        }

        if (!TOKEN_EXPIRY_VERIFIER.isTokenExpired(accessToken, accessToken.getExpirationTime())) {
            printDebugLogIfEnabled("Token not expired {}", accessToken.getTokenId());
            return false;
        }

        printDebugLogIfEnabled("Token expired. Remove it from the cache {}", accessToken.getTokenId());
        // Returning true makes verify treat the lookup as a miss, verify again and cache the new
        // result.
        verifyResultCache.invalidate(tokenToVerify);
        return true;
    }

    private TokenVerifyResult normalizeResult(VerifyOption<TokenVerifyResult> verifierResult, JwtAccessToken accessToken) {
        // An empty option means every verifier passed, so the result is a success for the resolved
        // token; success rejects a null token.
        return verifierResult.isPresent() ? verifierResult.get() : TokenVerifyResultImpl.success(accessToken);
    }

    private VerifyOption<TokenVerifyResult> doVerify(@Nonnull TokenVerifyContext verifyContext, VerifyOption<TokenVerifyResult> verifierResult, JwtAccessToken accessToken) {
        // Verifiers run in the context's list order, and the first present result stops the loop,
        // so later verifiers are not called once one returns a result.
        var verifiersIterator = verifyContext.getTokenVerifier().iterator();
        while (!verifierResult.isPresent() && verifiersIterator.hasNext()) {
            verifierResult = verifiersIterator.next().verify(accessToken, verifyContext);
        }

        return verifierResult;
    }

    /**
     * The starting result comes from the caller: if it is already present, no verifier runs and it
     * is returned unchanged.
     */
    public TokenVerifyResult doVerifySignature(@Nonnull TokenVerifyContext verifyContext, VerifyOption<TokenVerifyResult> verifierResult, JwtAccessToken accessToken) {
        // Only signature verifiers run, and they stop at the first one that returns a result, so a
        // failure is not overwritten by a later empty result.
        for (TokenVerifier verifier : verifyContext.getTokenVerifier()) {
            if (verifier instanceof TokenSignatureVerifier && !verifierResult.isPresent()) {
                verifierResult = verifier.verify(accessToken, verifyContext);
            }
        }

        return normalizeResult(verifierResult, accessToken);
    }


    private VerifyOption<TokenVerifyResult> callFallbackIfNeeded(@Nonnull TokenVerifyContext verifyContext, VerifyOption<TokenVerifyResult> verifierResult, JwtAccessToken accessToken) {
        // Fallback runs when the current result asks for it or when the authentication flow rule
        // allows it; otherwise the verifiers' result passes through.
        if (verifierResult.toCallFallback() || shouldFallbackOnAuthenticationFlow(verifyContext, verifierResult, accessToken)) {
            printDebugLogIfEnabled("Fallback token verify due to '{}'", verifyContext.isAuthenticationFlow() ?  "authentication flow " : verifierResult.get().getReason());
            // This is copied into an effectively final local because the lambda below cannot
            // capture verifierResult, which is reassigned.
            VerifyOption<TokenVerifyResult> finalVerifierResult = verifierResult;
            // A present fallback response replaces the local result entirely, even a local success
            // in authentication flow; an absent response keeps the previous result.
            verifierResult = verifyContext.fallbackVerify(accessToken)
                    .map(res -> VerifyOption.of(toTokenVerifyResult(res, verifyContext)))
                    .orElseGet(() -> VerifyOption.of(finalVerifierResult.get()));
        }

        return verifierResult;
    }

    /**
     * During authentication flow, falls back for any verification outcome except a revoked or expired token,
     * so that other authentication methods can still be tried.
     */
    private static boolean shouldFallbackOnAuthenticationFlow(TokenVerifyContext verifyContext, VerifyOption<TokenVerifyResult> verifierResult, JwtAccessToken accessToken) {
        // For example, in authentication flow a token failing with SIGNATURE, or passing every
        // verifier, goes to fallback, while a REVOKED or EXPIRED failure, or a null token after a
        // parse error, does not.
        return verifyContext.isAuthenticationFlow()
                && accessToken != null
                && (!verifierResult.isPresent() || (!verifierResult.get().getReason().equals(REVOKED.label()) && !verifierResult.get().getReason().equals(EXPIRED.label())));
    }

    private TokenVerifyResult toTokenVerifyResult(TokenVerifyResponse res, @Nonnull TokenVerifyContext verifyContext) {
        try {
            // The fallback's token string is resolved the same way as the input, so reference and
            // JWT strings are accepted and any other type ends as PARSE.
            JwtAccessToken token = getAccessTokenByTokenValue(res.getAccessToken(), verifyContext);
            if (res instanceof TokenVerifyAuthResponse) {
                TokenVerifyAuthResponse authResponse = (TokenVerifyAuthResponse) res;
                // An authentication response keeps its principal on success; on failure it is
                // mapped like a plain response, with the reason label turned back into a
                // VerifyFailureReason.
                return res.isSuccessful() ? TokenVerifyAuthResultImpl.success(token, authResponse.getPrincipal()) :
                        TokenVerifyResultImpl.failure(token, valueOfLabel(res.getReason()));
            }

            return res.isSuccessful() ? TokenVerifyResultImpl.success(token) :
                    TokenVerifyResultImpl.failure(token, valueOfLabel(res.getReason()));

        } catch (InvalidReferenceTokenException ignored) {
            // The same exception mapping as the initial resolution: an invalid reference becomes
            // REVOKED and anything else PARSE, both without a token.
            return TokenVerifyResultImpl.failure(null, REVOKED);
        } catch (Exception e) {
            log.trace("Could not verify token", e);
            return TokenVerifyResultImpl.failure(null, PARSE);
        }
    }

    private void printDebugLogIfEnabled(String msg, Object... arg) {
        // The check skips the logger call when debug is off; the varargs array is still built by
        // the caller.
        if (log.isDebugEnabled()) {
            log.debug(msg, arg);
        }
    }
}
