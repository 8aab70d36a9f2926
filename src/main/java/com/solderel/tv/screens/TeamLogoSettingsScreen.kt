/*
 * Lets the user search teams by name and sport over HTTP and pick one as the saved team, then set
 * that team's logo and watermark options. searchTeams runs the request on the IO dispatcher and
 * maps the JSON results into TeamResult values. The screen calls it through a local search
 * function that numbers each request, so only the newest request may write results or errors. The
 * chosen team and its toggles are collected from TeamLogoStore state flows, so changes saved
 * through the store redraw the screen without local copies. A picked result is saved with the
 * sport its search ran under, not with the chip selected at the time of the pick.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonParser
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.SavedTeam
import com.solderel.tv.lib.TeamLogoStore
import com.solderel.tv.lib.findEspnLogoUrl
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.kenanColors
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sports the team search can be narrowed to. */
internal val TEAM_SPORTS = listOf(
    SportChip("home.sportFootball", "football"),
    SportChip("home.sportBasketball", "basketball"),
    SportChip("home.sportTennis", "tennis"),
)

/**
 * Searches teams by name and sport (Sofascore-style team search; a setting points it elsewhere).
 * A football team's watermark logo is the ESPN logo of the same name when the ESPN (soccer) map
 * knows it; other sports keep their own logo.
 * Throws [TeamApiException] when the server answers with an HTTP error.
 */
internal suspend fun searchTeams(query: String, sport: String): List<TeamResult> = withContext(Dispatchers.IO) {
    // The endpoint comes from a JVM system property, with the built-in address as the default. The
    // query and the sport are URL-encoded as UTF-8 so spaces and symbols survive.
    val base = System.getProperty("solderel.teamSearch", "https://api.sofascore.com/api/v1/search/teams")
    val conn = URL("$base?q=${URLEncoder.encode(query, "UTF-8")}&sport=${URLEncoder.encode(sport, "UTF-8")}").openConnection() as HttpURLConnection
    // The finally block disconnects whether the body was read or an exception was thrown. A code
    // outside 200 to 299 closes the error stream if there is one and throws TeamApiException with
    // that code; for example, a 404 gives TeamApiException(404).
    val body = try {
        conn.setRequestProperty("Referer", "https://www.sofascore.com/")
        if (conn.responseCode !in 200..299) { conn.errorStream?.close(); throw TeamApiException(conn.responseCode) }
        conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
        conn.disconnect()
    }
    // Parsing happens after the disconnect, on the full text. Every element of results must be an
    // object with id, name and logo; a missing field makes get return null and the asString call
    // throw, which the screen reports as a generic error.
    JsonParser.parseString(body).asJsonObject.getAsJsonArray("results").map {
        val o = it.asJsonObject
        val name = o.get("name").asString
        // The watermark logo is looked up only for football; other sports get null.
        TeamResult(id = o.get("id").asString, name = name, logo = o.get("logo").asString, wmLogo = if (sport == "football") findEspnLogoUrl(name) else null)
    }
}

/**
 * Team logo settings: the chosen team with its logo / watermark toggles and the watermark
 * opacity, and a search to choose another team.
 */
@Composable
fun TeamLogoSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = kenanColors
    val team by TeamLogoStore.teamState.collectAsState()
    val showLogo by TeamLogoStore.showLogoState.collectAsState()
    val showWatermark by TeamLogoStore.showWatermarkState.collectAsState()
    val opacity by TeamLogoStore.watermarkOpacityState.collectAsState()
    // saved shows a confirmation under the chosen team. It turns true once a picked result is
    // stored and false when the team is removed by click.
    val saved = remember { mutableStateOf(false) }
    val sport = remember { mutableStateOf(TEAM_SPORTS.first()) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<TeamResult>()) }
    // resultsSport records the sport the shown results came from. It can differ from sport after a
    // chip change whose search hasn't finished yet.
    val resultsSport = remember { mutableStateOf(TEAM_SPORTS.first().queryKey) }
    val searchGen = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)

    // Each call takes the next generation number and the sport key before launching, so a later
    // change of sport doesn't alter a request already made. After the network call, a reply whose
    // number is no longer the latest writes nothing, and errors are shown only for the latest
    // call. Example: search 1 is slow and search 2 answers first; when 1 returns, gen 1 is not 2,
    // so it is dropped.
    fun search() {
        val gen = ++searchGen.value
        val key = sport.value.queryKey
        scope.launch {
            error.value = null
            try {
                // The query is trimmed. The field's search action and the button send it even when
                // blank; only a chip change checks for blank text first.
                val found = searchTeams(query.value.trim(), key)
                if (gen != searchGen.value) return@launch
                resultsSport.value = key
                results.value = found
                // An empty list from the latest search shows the no-results text in the error
                // line.
                if (results.value.isEmpty()) error.value = I18n.t("team.noResults")
            } catch (e: TeamApiException) {
                // An HTTP error shows its code after the generic error text, while any other
                // failure, such as a network or parse error, shows the text alone.
                if (gen == searchGen.value) error.value = "${I18n.t("common.error")} (${e.code})"
            } catch (e: Exception) {
                if (gen == searchGen.value) error.value = I18n.t("common.error")
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg0).padding(horizontal = 48.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(modifier = Modifier.padding(top = 32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TvButton(onClick = onBack, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = colors.bg2) {
                    Text(I18n.t("back"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.textPrimary)
                }
                Text(I18n.t("settings.teamLogo"), color = colors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.W800)
            }
        }
        // ── The chosen team ──
        val current = team
        // The chosen-team card and the toggle row are shown only while a team is saved.
        if (current != null) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colors.bg1, RoundedCornerShape(16.dp)).padding(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    AsyncImage(model = current.logo, contentDescription = null, modifier = Modifier.size(64.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(current.name, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.W700)
                        if (saved.value) Text(I18n.t("team.saved"), color = colors.success, fontSize = 14.sp)
                    }
                    // Clicking clears saved at once, outside the coroutine, while the removal
                    // itself runs in the coroutine. Key presses go through TeamLogoKeyHandler,
                    // which also gets saved.
                    TvButton(
                        onClick = { scope.launch { clearTeamFromClick(context) }; saved.value = false },
                        modifier = Modifier.width(IntrinsicSize.Max).onPreviewKeyEvent(TeamLogoKeyHandler(scope, context, saved)),
                        backgroundColor = colors.bg3,
                    ) { Text(I18n.t("team.remove"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.error) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    TvButton(onClick = { scope.launch { toggleShowFromClick(context) } }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = colors.bg2) {
                        Text("${I18n.t("team.showLogo")}: ${I18n.t(if (showLogo) "team.on" else "common.off")}", modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.textPrimary)
                    }
                    TvButton(onClick = { scope.launch { toggleWatermarkFromClick(context) } }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = colors.bg2) {
                        Text("${I18n.t("team.watermark")}: ${I18n.t(if (showWatermark) "team.on" else "common.off")}", modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.textPrimary)
                    }
                    Text(I18n.t("team.opacity"), color = colors.textSecondary, fontSize = 16.sp)
                    // These are fixed opacity steps. The button equal to the stored opacity is
                    // highlighted, so a stored value not in this list highlights none.
                    for (pct in listOf(10, 20, 30, 50, 80)) {
                        TvButton(onClick = { scope.launch { setWatermarkOpacityFromClick(context, pct) } }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = if (pct == opacity) colors.primary else colors.bg2) {
                            Text("$pct%", modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = colors.textPrimary)
                        }
                    }
                }
            }
        }
        // ── Search ──
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                for (chip in TEAM_SPORTS) {
                    // A sport change re-runs the search only when the field holds non-blank text;
                    // otherwise it just changes the selected chip.
                    TvButton(onClick = { sport.value = chip; if (query.value.isNotBlank()) search() }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = if (chip == sport.value) colors.primary else colors.bg2) {
                        Text(I18n.t(chip.labelKey), modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = colors.textPrimary)
                    }
                }
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f).background(colors.bg2, RoundedCornerShape(12.dp)).padding(14.dp),
                    singleLine = true,
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 18.sp),
                    cursorBrush = SolidColor(colors.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                )
                TvButton(onClick = { search() }, modifier = Modifier.width(IntrinsicSize.Max), backgroundColor = colors.primary) {
                    Text(I18n.t("team.search"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = colors.textPrimary)
                }
            }
        }
        // The error line is a list item of its own, placed above the results.
        error.value?.let { msg -> item { Text(msg, color = colors.error, fontSize = 16.sp) } }
        // Items are keyed by id, and LazyColumn requires unique keys, so a reply with two results
        // sharing an id fails here.
        items(results.value, key = { it.id }) { r ->
            TvButton(
                onClick = {
                    scope.launch {
                        // The pick is saved with resultsSport, the sport of the search that
                        // produced this list, and with the wmLogo worked out during that search.
                        TeamLogoStore.setTeam(context, SavedTeam(id = r.id, name = r.name, logo = r.logo, sport = resultsSport.value, wmLogo = r.wmLogo))
                        saved.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                backgroundColor = colors.bg1,
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    AsyncImage(model = r.logo, contentDescription = null, modifier = Modifier.size(48.dp))
                    Text(r.name, color = colors.textPrimary, fontSize = 18.sp)
                }
            }
        }
    }
}
