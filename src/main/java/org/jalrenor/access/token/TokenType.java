/*
 * Declares the SESSION and GENERIC token types and gathers static checks that classify tokens by
 * subject, issuer and scope strings. The checks cover service subjects, frontend service IDs,
 * admin and internal scopes, and frontend impersonation. Parsing goes through ServiceId, Scope and
 * TokenScopeUtils. Parse failures become false rather than exceptions.
 */
package org.jalrenor.access.token;

import io.vavr.control.Try;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.Scope;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.util.TokenScopeUtils;

@Getter
@Slf4j
public enum TokenType {
    SESSION("session"), GENERIC("generic");

    private final String value;
    private static final String INTERNAL_IMPERSONATION_SCOPE_PREFIX = "internal:impersonation/user/";

    TokenType(String value) {
        this.value = value;
    }

    public static TokenType getEnum(String tokenType) {
        // Matches the constant name case-insensitively, not the value field; null or unknown input
        // returns null.
        return Arrays.stream(TokenType.values())
                .filter(e -> e.name().equalsIgnoreCase(tokenType)).findAny().orElse(null);
    }

    public static boolean isServiceToken(String tknSubject) {
        // A subject is a service if ServiceId parses it; if parsing throws, the check falls back
        // to isServiceIdWithNodesAndResourceId.
        return Try.of(() -> ServiceId.fromFormattedName(tknSubject))
                .map(s -> true)
                .getOrElse(() -> ServiceId.isServiceIdWithNodesAndResourceId(tknSubject));
    }

    public static boolean isFrontendServiceId(String serviceIdStr) {
        // True only when the ID parses and its service type is "jffe"; a parse failure gives
        // false.
        return Try.of(() -> ServiceId.fromFormattedName(serviceIdStr))
                .map(serviceId -> serviceId.getServiceType().equals("jffe"))
                .getOrElse(false);
    }

    public static boolean isServiceAdminToken(String subject, String scopes) {
        List<String> scopesList = TokenScopeUtils.scopeToList(scopes);
        // check if has at least one admin scope
        return isServiceToken(subject) && scopesList.stream().anyMatch(TokenType::isAdminScope);
    }

    public static boolean isAdminScope(String s) {
        // Accepts the applied-permissions admin scope or any scope whose permission is admin
        return "applied-permissions/admin".equals(s) || "admin".equals(Scope.tryParse(s).map(Scope::getPermission).orElse(""));
    }

    public static boolean isInternalMcOrAdminScope(String s) {
        return isInternalMcToken(s) || isAdminScope(s);
    }

    // FE token with impersonation -> token issued by the FE service that carries an impersonation scope
    public static boolean isFrontendImpersonationToken(String issuer, List<String> scopesList) {
        if (!isFrontendServiceId(issuer)) {
            log.trace("Is token with issuer [{}] and scopes [{}] is impersonation token? {}", issuer, scopesList, false);
            return false;
        }
        // Only scopes starting with "internal:impersonation/user/" count; an empty scope list
        // gives false.
        boolean isFEImpersonationToken = scopesList.stream().anyMatch(scope -> scope.startsWith(INTERNAL_IMPERSONATION_SCOPE_PREFIX));
        log.trace("Is token with issuer [{}] and scopes [{}] is impersonation token? {}", issuer, scopesList, isFEImpersonationToken);
        return isFEImpersonationToken;
    }

    public static boolean isFrontendImpersonationToken(String issuer, String scopes) {
        List<String> scopesList = TokenScopeUtils.scopeToList(scopes);
        return isFrontendImpersonationToken(issuer, scopesList);
    }

  public static boolean isInternalMcToken(String s) {
        // Matches "internal:mc:x" exactly, ignoring case; blank input is false.
        return StringUtils.isNotBlank(s) && s.equalsIgnoreCase("internal:mc:x");
    }

  public static boolean isInternalConnectToken(String s) {
      return StringUtils.isNotBlank(s) && s.equalsIgnoreCase("internal:connect:w");
  }
}
