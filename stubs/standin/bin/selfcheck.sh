#!/bin/sh
# Stand-in (not part of the product): hand-run self-check of the stand-in server with curl over
# https, trusting truststore.p12. Registers two users through the phone page, opens a direct chat,
# sends a text and a file, reads them back as the other user. Needs curl, keytool, python3.
# Usage: DRABENOR_STANDIN_HOME=/tmp/standin-check stubs/standin/bin/selfcheck.sh
set -eu
here=$(cd "$(dirname "$0")" && pwd -P)
state=${DRABENOR_STANDIN_HOME:-$HOME/.drabenor-standin}
export DRABENOR_STANDIN_HOME="$state"
work=$(mktemp -d)
mkfifo "$work/in"
"$here/drabenor-transport-standin" --parent-pid $$ <"$work/in" >"$work/out" &
transport=$!
exec 3>"$work/in"
trap 'exec 3>&-; kill $transport 2>/dev/null; rm -rf "$work"' EXIT
for _ in $(seq 1 100); do [ -s "$work/out" ] && break; sleep 0.3; done
field() { python3 -c "import json,sys; d=json.loads(sys.stdin.read()); print(eval('d'+sys.argv[1]))" "$1"; }
startup=$(head -n 1 "$work/out")
port=$(echo "$startup" | field '["localPort"]')
assertion=$(echo "$startup" | field '["assertion"]')
pagePort=$(field '["pagePort"]' <"$state/server.json")
keytool -exportcert -rfc -alias standin -keystore "$state/truststore.p12" -storepass changeit >"$work/ca.pem" 2>/dev/null
api() { # api METHOD PATH [TOKEN] [JSON]
  curl -sS --fail-with-body --cacert "$work/ca.pem" --resolve "api.example:$port:127.0.0.1" \
    -X "$1" "https://api.example:$port$2" -H "X-DrabeNor-Transport-Assertion: $assertion" \
    ${3:+-H "Authorization: Bearer $3"} ${4:+-H "Content-Type: application/json" -d "$4"}
}
register() { # register HANDLE PHONE -> token
  challenge=$(api POST /api/v1/phone-verification/provider/start "" "{\"provider\":\"vk\",\"phone\":\"$2\"}")
  id=$(echo "$challenge" | field '["id"]')
  curl -sS --cacert "$work/ca.pem" --resolve "localhost:$pagePort:127.0.0.1" -X POST "$(echo "$challenge" | field '["actionUrl"]')" >/dev/null
  proof=$(api GET "/api/v1/phone-verification/status?id=$id" | field '["verificationToken"]')
  api POST /api/v1/auth/register "" "{\"handle\":\"$1\",\"name\":\"$1\",\"password\":\"password-$1\",\"gender\":\"female\",\"verificationProof\":\"$proof\"}" | field '["token"]'
}
suffix=$(date +%s)
alice=$(register "alice$suffix" "+7900$(echo $suffix | tail -c 8)")
bob=$(register "bob$suffix" "+7901$(echo $suffix | tail -c 8)")
bobId=$(api GET /api/v1/me "$bob" | field '["user"]["id"]')
api POST /api/v1/auth/login "" "{\"login\":\"alice$suffix\",\"password\":\"wrong\"}" >/dev/null 2>&1 && { echo "FAIL: wrong password accepted"; exit 1; }
chat=$(api POST /api/v1/conversations/direct "$alice" "{\"userId\":\"$bobId\"}" | field '["id"]')
api POST "/api/v1/conversations/$chat/messages" "$alice" '{"text":"Привет, Боб","clientId":"c-1","attachmentIds":[]}' >/dev/null
api POST "/api/v1/conversations/$chat/messages" "$alice" '{"text":"Привет, Боб","clientId":"c-1","attachmentIds":[]}' >/dev/null
echo "stand-in file" >"$work/note.txt"
attachment=$(curl -sS --fail-with-body --cacert "$work/ca.pem" --resolve "api.example:$port:127.0.0.1" \
  -H "X-DrabeNor-Transport-Assertion: $assertion" -H "Authorization: Bearer $alice" -H "X-DrabeNor-Upload-Id: up-1" \
  -F "file=@$work/note.txt" https://api.example:$port/api/v1/attachments | field '["id"]')
api POST "/api/v1/conversations/$chat/messages" "$alice" "{\"text\":\"\",\"clientId\":\"c-2\",\"attachmentIds\":[\"$attachment\"]}" >/dev/null
printf '\211PNG\r\n' >"$work/story.png"
image=$(curl -sS --fail-with-body --cacert "$work/ca.pem" --resolve "api.example:$port:127.0.0.1" \
  -H "X-DrabeNor-Transport-Assertion: $assertion" -H "Authorization: Bearer $alice" \
  -F "file=@$work/story.png;type=image/png" https://api.example:$port/api/v1/attachments | field '["id"]')
media=$(api POST /api/v1/me/media "$alice" "{\"attachmentId\":\"$image\",\"title\":\"рассвет\"}" | field '["id"]')
api PATCH "/api/v1/me/media/$media" "$alice" '{"visibility":"profile","favorite":true}' >/dev/null
photos=$(api GET "/api/v1/users/$(api GET /api/v1/me "$alice" | field '["user"]["id"]')/media" "$bob" | field '["items"].__len__()')
[ "$photos" = 1 ] || { echo "selfcheck FAILED: public media=$photos"; exit 1; }
story=$(api POST /api/v1/stories "$alice" "{\"attachmentId\":\"$image\",\"caption\":\"утро\",\"vip\":false,\"textOverlays\":[]}" | field '["id"]')
api POST "/api/v1/stories/$story/view" "$bob" '{}' >/dev/null
views=$(api GET "/api/v1/stories/$story/statistics" "$alice" | field '["viewCount"]')
[ "$views" = 1 ] || { echo "selfcheck FAILED: story views=$views"; exit 1; }
first=$(api GET "/api/v1/conversations/$chat/messages" "$bob" | python3 -c "import json,sys; print(json.load(sys.stdin)['messages'][0]['id'])")
api POST "/api/v1/conversations/$chat/messages/$first/thread" "$bob" '{}' >/dev/null
api POST "/api/v1/conversations/$chat/messages" "$bob" "{\"text\":\"ответ\",\"clientId\":\"t-1\",\"attachmentIds\":[],\"threadPostId\":\"$first\"}" >/dev/null
replies=$(api GET "/api/v1/conversations/$chat/messages?threadPostId=$first" "$alice" | field '["messages"].__len__()')
[ "$replies" = 1 ] || { echo "selfcheck FAILED: thread replies=$replies"; exit 1; }
channel=$(api POST /api/v1/conversations "$alice" "{\"kind\":\"channel\",\"title\":\"Новости\",\"memberIds\":[\"$bobId\"],\"publicHandle\":null}" | field '["id"]')
group=$(api POST /api/v1/conversations "$alice" "{\"kind\":\"group\",\"title\":\"Обсуждение\",\"memberIds\":[\"$bobId\"]}" | field '["id"]')
api PATCH "/api/v1/conversations/$channel/profile" "$alice" "{\"linkedChatId\":\"$group\",\"commentsEnabled\":true}" >/dev/null
api POST "/api/v1/conversations/$channel/messages" "$bob" '{"text":"not allowed","clientId":"n-1","attachmentIds":[]}' >/dev/null 2>&1 && { echo "FAIL: member posted in a channel"; exit 1; }
post=$(api POST "/api/v1/conversations/$channel/messages" "$alice" '{"text":"пост","clientId":"p-1","attachmentIds":[]}' | field '["id"]')
api POST "/api/v1/conversations/$group/messages" "$bob" "{\"text\":\"коммент\",\"clientId\":\"k-1\",\"attachmentIds\":[],\"threadPostId\":\"$post\"}" >/dev/null
comments=$(api GET "/api/v1/conversations/$channel/messages" "$alice" | field '["messages"][0]["commentCount"]')
[ "$comments" = 1 ] || { echo "selfcheck FAILED: channel comments=$comments"; exit 1; }
api DELETE "/api/v1/conversations/$group/members/$bobId" "$alice" '{"ban":true}' >/dev/null
blocked=$(api GET "/api/v1/conversations/$group/administration/members?section=blocked&limit=50" "$alice" | field '["totalCount"]')
api DELETE "/api/v1/conversations/$group/bans/$bobId" "$alice" '{}' >/dev/null
[ "$blocked" = 1 ] || { echo "selfcheck FAILED: blocked=$blocked"; exit 1; }
link=$(api POST "/api/v1/conversations/$group/invite-links" "$alice" '{"title":"для Боба","usageLimit":1,"requestApproval":false,"expiresAt":null}' | field '["url"]')
api POST /api/v1/conversation-invitations/join "$bob" "{\"conversationId\":\"$group\",\"token\":\"${link#*#}\"}" >/dev/null
uses=$(api GET "/api/v1/conversations/$group/invite-links?revoked=false" "$alice" | field '["links"][0]["status"]')
[ "$uses" = exhausted ] || { echo "selfcheck FAILED: invite link status=$uses"; exit 1; }
later=$(python3 -c "import datetime; print((datetime.datetime.now(datetime.timezone.utc)+datetime.timedelta(seconds=2)).isoformat())")
api POST "/api/v1/conversations/$chat/messages" "$alice" "{\"text\":\"позже\",\"clientId\":\"s-1\",\"attachmentIds\":[],\"scheduledAt\":\"$later\"}" >/dev/null
early=$(api GET "/api/v1/conversations/$chat/messages" "$bob" | field '["messages"].__len__()')
sleep 4
late=$(api GET "/api/v1/conversations/$chat/messages" "$bob" | field '["messages"].__len__()')
[ "$early" = 2 ] && [ "$late" = 3 ] || { echo "selfcheck FAILED: scheduled message seen $early then $late"; exit 1; }
api DELETE "/api/v1/conversations/$chat/messages/$(api GET "/api/v1/conversations/$chat/messages" "$alice" | field '["messages"][-1]["id"]')" "$alice" '{}' >/dev/null
api POST /api/v1/mailbox "$alice" "{\"localPart\":\"alice$suffix\"}" >/dev/null
api POST /api/v1/mailbox "$bob" "{\"localPart\":\"bob$suffix\"}" >/dev/null
api POST /api/v1/mail/messages "$alice" "{\"to\":[\"bob$suffix@mail.example\"],\"subject\":\"Письмо\",\"body\":\"текст\",\"clientId\":\"m-1\",\"attachmentIds\":[]}" >/dev/null
inbox=$(api GET "/api/v1/mail/messages?folder=inbox&limit=50" "$bob" | field '["items"][0]["subject"]')
[ "$inbox" = "Письмо" ] || { echo "selfcheck FAILED: mail inbox=$inbox"; exit 1; }
newphone="+7909$(echo $suffix | tail -c 8)"
change=$(api POST /api/v1/me/phone/change/start "$alice" "{\"provider\":\"max\",\"phone\":\"$newphone\",\"password\":\"password-alice$suffix\"}")
curl -sS --cacert "$work/ca.pem" --resolve "localhost:$pagePort:127.0.0.1" -X POST "$(echo "$change" | field '["actionUrl"]')" >/dev/null
proof=$(api GET "/api/v1/phone-verification/status?id=$(echo "$change" | field '["id"]')" | field '["verificationToken"]')
api POST /api/v1/me/phone/change/complete "$alice" "{\"verificationProof\":\"$proof\",\"password\":\"password-alice$suffix\",\"securityToken\":\"\"}" >/dev/null
api POST /api/v1/auth/login "" "{\"login\":\"$newphone\",\"password\":\"password-alice$suffix\"}" >/dev/null || { echo "selfcheck FAILED: sign-in by the new number"; exit 1; }
page=$(api GET "/api/v1/conversations/$chat/messages" "$bob")
count=$(echo "$page" | field '["messages"].__len__()')
text=$(echo "$page" | field '["messages"][0]["text"]')
body=$(api GET "/api/v1/attachments/$attachment/content" "$bob")
unread=$(api GET /api/v1/conversations "$bob" | python3 -c "import json,sys; print([c['unread'] for c in json.load(sys.stdin)['items'] if c['id']=='$chat'][0])")
[ "$count" = 2 ] && [ "$text" = "Привет, Боб" ] && [ "$body" = "stand-in file" ] && [ "$unread" = 2 ] \
  && echo "selfcheck OK (port $port)" || { echo "selfcheck FAILED: count=$count text=$text body=$body unread=$unread"; exit 1; }
