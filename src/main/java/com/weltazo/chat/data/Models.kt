/*
 * Converts serialized friendship and message envelopes into app models by copying each field
 * unchanged, with no renaming or computed values.
 */
package com.weltazo.chat.data

/**
 * Copies every listed field one to one, so a new envelope field reaches FriendshipInfo only when
 * added here.
 */
fun FriendshipEnvelope.toModel(): FriendshipInfo = FriendshipInfo(
    id = id,
    friendId = friendId,
    friendName = friendName,
    friendPhotoUrl = friendPhotoUrl,
    conversationVersion = conversationVersion,
    status = status,
    timerRemoved = timerRemoved,
)

/**
 * Nullable or defaulted values pass through as they are.
 */
fun MessageEnvelope.toModel(): ChatMessage = ChatMessage(
    id = id,
    body = body,
    messageKind = messageKind,
    attachmentUrl = attachmentUrl,
    attachmentOriginalName = attachmentOriginalName,
    attachmentIsImage = attachmentIsImage,
    createdAt = createdAt,
    updatedAt = updatedAt,
    seenAt = seenAt,
    isSeen = isSeen,
    isOwn = isOwn,
)
